/*
 * Custom frame view that shows a TpgShowcaseArticle's title, dates and cover. Unlike ArticleView
 * it has no default layout: it inflates only the resource given by viewLayout. It then resolves
 * child views by id name, so without that attribute all fields stay null and configure changes
 * nothing.
 */
package com.melvonix.tpg.common.android.view.article

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.setPhotoFile
import com.melvonix.tpg.domain.formatted
import com.melvonix.tpg.domain.article.TpgShowcaseArticle

open class TpgShowcaseArticleView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), TpgShowcaseArticleViewProtocol {
    private var titleTextView: TextView? = null
    private var createdAtTextView: TextView? = null
    private var publishAtTextView: TextView? = null
    private var coverImageView: ImageView? = null

    init {
        context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0).apply {
            try {
                // The default of 0 means no layout is inflated when the attribute is missing.
                val layout = getResourceId(R.styleable.Firmament_viewLayout, 0)
                layout.takeIf { it != 0 }?.let {
                    inflate(context, it, this@TpgShowcaseArticleView)
                }
            } finally {
                recycle()
            }
        }

        titleTextView = findViewById(context.resources.getIdentifier("titleTextView", "id", context.packageName))
        createdAtTextView = findViewById(
            context.resources.getIdentifier("createdAtTextView", "id", context.packageName)
        )
        publishAtTextView = findViewById(
            context.resources.getIdentifier("publishAtTextView", "id", context.packageName)
        )
        coverImageView = findViewById(context.resources.getIdentifier("coverImageView", "id", context.packageName))
    }

    override fun configure(item: TpgShowcaseArticle) {
        titleTextView?.text = item.title
        createdAtTextView?.text = item.createdAt.formatted("d MMM yyyy")
        // Shows the bare formatted date, and sets the text to null when there is no publish date.
        publishAtTextView?.text = item.publishAt?.let {
            it.formatted("d MMM yyyy")
        }

        item.coverImage.also {
            // A missing cover clears any bitmap left from an earlier bind. The view null check is
            // part of the same condition, so setPhotoFile only runs when both the cover and the
            // view exist.
            if (it == null || coverImageView == null) {
                coverImageView?.setImageBitmap(null)
            } else {
                coverImageView?.setPhotoFile(context, it)
            }
        }
    }
}

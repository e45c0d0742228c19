/*
 * Custom frame view that inflates an article layout into itself and fills the title, dates and
 * cover image from an Article. The constructor reads the XML attributes, inflates the layout and
 * then looks up child views by id name. Because of that order, configure only updates views the
 * inflated layout actually contains. Views the layout lacks stay null and are skipped.
 */
package com.melvonix.tpg.common.android.view.article

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.setPhotoFile
import com.melvonix.tpg.domain.formatted
import com.melvonix.tpg.packages.article.Article

open class ArticleView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), ArticleViewProtocol {
    private var titleTextView: TextView? = null
    private var createdAtTextView: TextView? = null
    private var publishAtTextView: TextView? = null
    private var coverImageView: ImageView? = null
    /**
     * When true, configure also hides the cover view for articles without a cover and shows it
     * again for articles that have one.
     */
    private var isCoverImageOptional: Boolean = false

    init {
        val layoutAttributes = context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0)
        try {
            // Falls back to view_article when no viewLayout attribute is set; a resolved id of
            // zero skips inflation.
            val layout = layoutAttributes.getResourceId(R.styleable.Firmament_viewLayout, R.layout.view_article)
            layout.takeIf { it != 0 }?.let {
                inflate(context, it, this)
            }
        } finally {
            layoutAttributes.recycle()
        }

        val articleViewAttributes = context.theme.obtainStyledAttributes(attrs, R.styleable.ArticleView, 0, 0)
        try {
            isCoverImageOptional = articleViewAttributes.getBoolean(R.styleable.ArticleView_isCoverImageOptional, false)
        } finally {
            articleViewAttributes.recycle()
        }

        // Ids are looked up by name at runtime, so a custom layout only needs children with these
        // id names.
        titleTextView = findViewById(context.resources.getIdentifier("titleTextView", "id", context.packageName))
        createdAtTextView = findViewById(context.resources.getIdentifier("createdAtTextView", "id", context.packageName))
        publishAtTextView = findViewById(context.resources.getIdentifier("publishAtTextView", "id", context.packageName))
        coverImageView = findViewById(context.resources.getIdentifier("coverImageView", "id", context.packageName))
    }

    override fun configure(item: Article) {
        titleTextView?.text = item.title
        createdAtTextView?.text = item.createdAt.formatted("d MMM yyyy")
        // With no publish date the text is cleared to an empty string, so a recycled view doesn't
        // keep an older date.
        publishAtTextView?.text = item.publishAt?.let {
            "Published on %s".format(it.formatted("d MMM yyyy"))
        } ?: ""

        item.coverImage?.let {
            coverImageView?.setPhotoFile(context, it)

            if (isCoverImageOptional) {
                coverImageView?.visibility = View.VISIBLE
            }
        } ?: run {
            coverImageView?.setImageBitmap(null)

            if (isCoverImageOptional) {
                coverImageView?.visibility = View.GONE
            }
        }
    }
}

/*
 * Shows one SrrRating as a star bar, an optional review text, and a line with the creation date
 * and the submitter's name. The constructor inflates the layout named by the viewLayout attribute
 * and then finds the child views by name. configure fills those views from the rating, so the view
 * must be fully constructed before it is bound.
 */
package com.melvonix.tpg.common.android.view.srrrating

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.formatted
import com.melvonix.tpg.packages.ratings.SrrRating

open class SrrRatingView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), SrrRatingViewProtocol {

    private var reviewTextView: TextView? = null
    private var createdAtTextView: TextView? = null
    private var ratingBar: RatingBar? = null
    private var submitterNameTextView: TextView? = null
    private var submitterPhotoImageView: ImageView? = null

    init {
        // A viewLayout of 0 means the attribute is absent, so nothing is inflated; recycle sits in
        // finally so the TypedArray is released even if inflation throws.
        context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0).apply {
            try {
                getResourceId(R.styleable.Firmament_viewLayout, 0).takeIf { it != 0 }?.also {
                    inflate(context, it, this@SrrRatingView)
                }
            } finally {
                recycle()
            }
        }

        // Ids are resolved by name at run time, and a field stays null when no matching view is
        // found, which is why configure uses only safe calls.
        this.reviewTextView = findViewById(context.resources.getIdentifier("reviewTextView", "id", context.packageName))
        this.createdAtTextView = findViewById(context.resources.getIdentifier("createdAtTextView", "id", context.packageName))
        this.ratingBar = findViewById(context.resources.getIdentifier("ratingBar", "id", context.packageName))
        this.submitterNameTextView = findViewById(context.resources.getIdentifier("submitterNameTextView", "id", context.packageName))
        this.submitterPhotoImageView = findViewById(context.resources.getIdentifier("submitterPhotoImageView", "id", context.packageName))
    }

    override fun configure(item: SrrRating) {
        // A rating without an overall score shows zero stars.
        ratingBar?.rating = item.overall?.toFloat() ?: 0f

        val review = item.review
        if (review.isNullOrBlank()) {
            reviewTextView?.visibility = View.GONE
        } else {
            reviewTextView?.text = review
            reviewTextView?.visibility = View.VISIBLE
        }

        val submitter = item.submitter?.actualObject
        // Gives the formatted date followed by " | " and the submitter's name, or only the date
        // when there is no submitter or the submitter has no name.
        createdAtTextView?.text = StringBuilder().apply {
            append(item.createdAt.formatted())
            submitter?.name?.let {
                append(" | ")
                append(it)
            }
        }.toString()
    }
}

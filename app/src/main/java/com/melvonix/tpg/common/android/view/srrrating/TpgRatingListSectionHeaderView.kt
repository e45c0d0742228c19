/*
 * Header for a section of ratings that shows the published average, the total count and a per-star
 * breakdown for the rated subject, plus transporter details for customers. configure reads the
 * section's first cached rating from the shared OMUniverse. It follows that rating's subject id to
 * the rateable and to the transporter profile, then fills the child views found by name in the
 * constructor. Each bind rebuilds the per-star rows from scratch.
 */
package com.melvonix.tpg.common.android.view.srrrating

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.packages.discovery.dcvlistsection.DcvListSectionHeaderView
import com.melvonix.tpg.common.android.utils.convertDpToPixels
import com.melvonix.tpg.domain.profiles.tpgCustomerProfile
import com.melvonix.tpg.domain.profiles.TpgTransporterProfile
import com.melvonix.tpg.domain.ratings.TpgRating
import com.melvonix.tpg.packages.discovery.DcvListSection
import com.melvonix.tpg.packages.ratings.ConcreteRateable

class TpgRatingListSectionHeaderView(context: Context, attrs: AttributeSet) : DcvListSectionHeaderView(context, attrs) {
    private var overallRatingsAverageTextView: TextView? = null
    private var overallRatingsAverageRatingBar: RatingBar? = null
    private var overallRatingsCountTextView: TextView? = null
    private var ratingsCountByStarContainer: ViewGroup? = null
    private var transporterInfoLayout: ViewGroup? = null
    private var transporterNameTextView: TextView? = null
    private var transporterCompletedBookingsCountTextView: TextView? = null

    init {
        // These lookups run after the superclass constructor. Any id with no matching view leaves
        // its field null, so every later use is a safe call.
        overallRatingsAverageTextView = findViewById(context.resources.getIdentifier("overallRatingsAverageTextView", "id", context.packageName))
        overallRatingsAverageRatingBar = findViewById(context.resources.getIdentifier("overallRatingsAverageRatingBar", "id", context.packageName))
        overallRatingsCountTextView = findViewById(context.resources.getIdentifier("overallRatingsCountTextView", "id", context.packageName))
        ratingsCountByStarContainer = findViewById(context.resources.getIdentifier("ratingsCountByStarContainer", "id", context.packageName))
        transporterInfoLayout = findViewById(context.resources.getIdentifier("transporterInfoLayout", "id", context.packageName))
        transporterNameTextView = findViewById(context.resources.getIdentifier("transporterNameTextView", "id", context.packageName))
        transporterCompletedBookingsCountTextView = findViewById(context.resources.getIdentifier("transporterCompletedBookingsCountTextView", "id", context.packageName))
    }

    override fun configure(item: DcvListSection) {
        super.configure(item)

        val universe = OMUniverse.shared()

        // Only the first cached item is read. If no rating or rateable is found, the average and
        // count fall back to 0 and the star map is empty.
        val rating = universe.find<TpgRating>(item.cachedItems.firstOrNull()?.id, TpgRating::class.java)

        val rateable = OMUniverse.shared().find<ConcreteRateable>(rating?.subject?.id, ConcreteRateable::class.java, true)
        val average = rateable?.ratingsPublishedAverage ?: 0
        val count = rateable?.ratingsPublishedCount ?: 0
        val countByStar = rateable?.ratingsPublishedCountByStar ?: emptyMap()

        // For example, an average of 4.36 over 8 ratings shows "4.4" and "8 Ratings". A count of 0
        // shows "N/A" and "0 Ratings", and exactly 1 gives the singular "1 Rating".
        overallRatingsAverageTextView?.text = if (count > 0) String.format("%.1f", average) else "N/A"
        overallRatingsAverageRatingBar?.rating = average.toFloat()
        overallRatingsCountTextView?.text = "$count ${if (count == 1) "Rating" else "Ratings"}"

        // One row per star level, from 5 down to 1, with a bar showing its share of all ratings
        ratingsCountByStarContainer?.removeAllViews()
        (5 downTo 1).forEach { star ->
            val view = LinearLayout(context).also {
                // The container is cleared before the loop so a rebound header does not stack the
                // old rows under the new ones.
                it.orientation = LinearLayout.HORIZONTAL
                it.gravity = Gravity.CENTER
            }

            val ratingBar = RatingBar(context, null, android.R.attr.ratingBarStyleSmall).also {
                it.rating = star.toFloat()
                it.setProgressDrawableTiled(ContextCompat.getDrawable(context, R.drawable.ic_rating_star_small))
            }

            val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).also {
                it.scaleY = 2.0f
                // Max is the total count and progress is that star's count, so 3 five-star ratings
                // out of 8 fill the top bar 3/8. A star missing from the map shows an empty bar.
                it.max = count
                it.progress = countByStar[star] ?: 0
            }

            view.addView(ratingBar)
            view.addView(progressBar)
            ratingsCountByStarContainer?.addView(view)

            (view.layoutParams as? LinearLayout.LayoutParams)?.let {
                // Layout params exist only once the view has been added, so this step must follow
                // addView. The width is widened only when the container hands out LinearLayout
                // params; otherwise the cast yields null and the row keeps its default.
                it.width = LinearLayout.LayoutParams.MATCH_PARENT
                view.layoutParams = it
            }

            (progressBar.layoutParams as? LinearLayout.LayoutParams)?.let {
                // A width of 0 with weight 1 makes the bar take whatever width the star bar
                // leaves, at a height of 8dp with an 8dp left margin and 6dp top and bottom
                // margins.
                it.width = 0
                it.height = this.context.convertDpToPixels(8)
                it.weight = 1.0f
                it.setMargins(this.context.convertDpToPixels(8), this.context.convertDpToPixels(6), 0, this.context.convertDpToPixels(6))

                progressBar.layoutParams = it
            }
        }

        val transporter = OMUniverse.shared().find<TpgTransporterProfile>(rating?.subject?.id, TpgTransporterProfile::class.java)
        this.configureTransporterInfo(transporter)
    }

    private fun configureTransporterInfo(transporter: TpgTransporterProfile?) {
        // The block is hidden unless the current user has a customer profile. Otherwise it shows
        // only when a transporter was found, and 12 completed bookings gives "12 jobs completed".
        val currentUser = OMUniverse.shared().currentUser?.user
        val customer = currentUser?.tpgCustomerProfile
        if (customer == null) {
            transporterInfoLayout?.visibility = View.GONE
            return
        }

        transporterNameTextView?.text = transporter?.name ?: "-"
        transporterCompletedBookingsCountTextView?.text = "%d jobs completed".format(transporter?.bookingsCompletedCount ?: 0)

        transporterInfoLayout?.visibility = if (transporter != null) View.VISIBLE else View.GONE
    }
}

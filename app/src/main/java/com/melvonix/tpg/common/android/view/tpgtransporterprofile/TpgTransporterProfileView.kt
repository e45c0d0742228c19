/*
 * A frame layout that inflates the layout named by its viewLayout attribute, looks up its child
 * views by resource name, and fills them from one transporter profile in configure. Any child the
 * inflated layout lacks stays null, and its updates are skipped through safe calls. Rating figures
 * come from the shared universe's copy of the profile with the same id when one is found, and from
 * the passed item otherwise.
 */
package com.melvonix.tpg.common.android.view.tpgtransporterprofile

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.RatingBar
import android.widget.TextView
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.profiles.TpgTransporterProfile
import com.melvonix.tpg.domain.profiles.email
import com.melvonix.tpg.domain.digitsOnly

open class TpgTransporterProfileView(
        context: Context,
        attrs: AttributeSet
)
    : FrameLayout(
        context,
        attrs
), TpgTransporterProfileViewProtocol {
    //region Properties
    private var registrationNumberTextView: TextView? = null

    private var nameTextView: TextView? = null

    private var addressTextView: TextView? = null

    private var phoneNumberTextView: TextView? = null

    private var contactPersonTextView: TextView? = null

    private var websiteUrlTextView: TextView? = null

    private var emailTextView: TextView? = null

    private var aboutTextView: TextView? = null

    private var bookingsCompletedCountTextView: TextView? = null

    private var ratingBar: RatingBar? = null

    private var overallRatingsPublishedCountTextView: TextView? = null

    private var overallRatingsPublishedAverageTextView: TextView? = null

    //endregion

    //region Constructors and Lifecycles
    init {
        // Inflate the layout given by the viewLayout attribute
        val theme = context.theme
        val typedArray = theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0)
        typedArray.let {
            try {
                // When the attribute is not set, the default of 0 is returned and nothing is
                // inflated, which leaves every later lookup empty.
                val layoutId = it.getResourceId(R.styleable.Firmament_viewLayout, 0)
                if (layoutId != 0) {
                    View.inflate(context, layoutId, this)
                }
            } finally {
                // Recycling happens in finally, so the TypedArray is released even if inflation
                // throws.
                it.recycle()
            }
        }

        // Look up child views by resource name
        registrationNumberTextView = findViewById<TextView>(context.resources.getIdentifier("registrationNumberTextView", "id", context.packageName))
        // Ids are resolved at run time in the app's package, so any inflated layout works as long
        // as its child ids use exactly these names; getIdentifier returns 0 for a name it cannot
        // find.
        nameTextView = findViewById<TextView>(context.resources.getIdentifier("nameTextView", "id", context.packageName))
        addressTextView = findViewById<TextView>(context.resources.getIdentifier("addressTextView", "id", context.packageName))
        phoneNumberTextView = findViewById<TextView>(context.resources.getIdentifier("phoneNumberTextView", "id", context.packageName))
        contactPersonTextView = findViewById<TextView>(context.resources.getIdentifier("contactPersonTextView", "id", context.packageName))
        websiteUrlTextView = findViewById<TextView>(context.resources.getIdentifier("websiteUrlTextView", "id", context.packageName))
        emailTextView = findViewById<TextView>(context.resources.getIdentifier("emailTextView", "id", context.packageName))
        aboutTextView = findViewById<TextView>(context.resources.getIdentifier("aboutTextView", "id", context.packageName))
        bookingsCompletedCountTextView = findViewById<TextView>(context.resources.getIdentifier("bookingsCompletedCountTextView", "id", context.packageName))
        ratingBar = findViewById<RatingBar>(context.resources.getIdentifier("ratingBar", "id", context.packageName))
        overallRatingsPublishedCountTextView = findViewById<TextView>(context.resources.getIdentifier("overallRatingsPublishedCountTextView", "id", context.packageName))
        overallRatingsPublishedAverageTextView = findViewById<TextView>(context.resources.getIdentifier("overallRatingsPublishedAverageTextView", "id", context.packageName))
    }
    //endregion

    //region Override ViewProtocol
    open override fun configure(item: TpgTransporterProfile) {
        this.registrationNumberTextView?.text = item.registrationNumber
        this.nameTextView?.text = item.name
        this.addressTextView?.text = item.address
        this.emailTextView?.text = item.email
        this.contactPersonTextView?.text = item.contactPerson

        // Visibility is set on the next line, so a null or blank number keeps the view hidden
        // whatever text is assigned here.
        this.phoneNumberTextView?.text = "+${item.phoneNumber?.digitsOnly}"
        this.phoneNumberTextView?.visibility = if (item.phoneNumber.isNullOrBlank()) View.GONE else View.VISIBLE

        this.aboutTextView?.text = item.about
        // About uses isNullOrEmpty, while phone and website use isNullOrBlank, so an about text
        // made only of spaces stays visible.
        this.aboutTextView?.visibility = if (item.about.isNullOrEmpty()) View.GONE else View.VISIBLE
        // The wording follows the count: 1 gives "1 job completed", while 0 or 3 give "0 jobs
        // completed" or "3 jobs completed".
        this.bookingsCompletedCountTextView?.text = "${item.bookingsCompletedCount} ${if (item.bookingsCompletedCount == 1) "job" else "jobs"} completed"

        //region Website
        this.websiteUrlTextView?.text = item.websiteUrl
        this.websiteUrlTextView?.visibility = if (item.websiteUrl.isNullOrBlank()) View.GONE else View.VISIBLE
        //endregion

        //region Ratings
        val transporterProfile =  OMUniverse.shared().find(item.id, TpgTransporterProfile::class.java, true) ?: item

        // The RatingBar takes a Float, so the average is converted here; the bar is set even when
        // there are no ratings.
        this.ratingBar?.rating = transporterProfile.ratingsPublishedAverage.toFloat()
        val overallRatingsPublishedCount   = transporterProfile.ratingsPublishedCount
        // For example, a count of 1 gives "1 Rating", while 0 or 5 give "0 Ratings" or "5
        // Ratings".
        this.overallRatingsPublishedCountTextView?.text = "$overallRatingsPublishedCount ${if (overallRatingsPublishedCount == 1) "Rating" else "Ratings"}"
        // The average is shown to one decimal place in the default locale, so 4.26 becomes "4.3"
        // and some locales use a comma; with no ratings, "N/A" is shown whatever the average
        // holds.
        this.overallRatingsPublishedAverageTextView?.text = if (overallRatingsPublishedCount > 0) String.format("%.1f", transporterProfile.ratingsPublishedAverage) else "N/A"
        //endregion
    }
    //endregion
}

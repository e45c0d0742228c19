/*
 * Renders one TpgQuotation into a card whose layout comes from the Firmament viewLayout attribute,
 * then fills whichever child views that layout contains. The constructor inflates the layout and
 * looks up each child by resource name, storing it in a nullable field. configure then reads the
 * quotation's status, expiry, price, dates and company, plus the linked quotation request, and
 * sets text, colours, strike-through and visibility on those fields. Colours, strike-through flags
 * and visibilities are set in both branches of each condition, so a card reused for another
 * quotation does not keep earlier values for them.
 */
package com.melvonix.tpg.common.android.view.tpgquotation

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.hideSoftInputKeyboard
import com.melvonix.tpg.common.android.view.AppTheme
import com.melvonix.tpg.common.android.view.appColor
import com.melvonix.tpg.common.android.view.tpgquotationrequest.TpgQuotationRequestView
import com.melvonix.tpg.common.android.view.tpgtransporterprofile.TpgTransporterProfileView
import com.melvonix.tpg.domain.formatted
import com.melvonix.tpg.domain.logistics.TpgQuotation
import com.melvonix.tpg.domain.logistics.TpgQuotationRequest
import com.melvonix.tpg.domain.logistics.hasExpired
import com.melvonix.tpg.domain.priceDisplay
import com.melvonix.tpg.packages.merchantable.displayPrice
import com.google.android.material.card.MaterialCardView

/**
 * Only the two-argument constructor used for XML inflation exists, because the layout to inflate
 * is read from attrs.
 */
class TpgQuotationView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), TpgQuotationViewProtocol {

    /**
     * Each view field starts null and is assigned once in init. It stays null when the inflated
     * layout has no view with that id name, and every use in configure goes through a ?. call.
     */
    private var titleTextView: TextView? = null
    private var vehicleTypeView: VehicleTypeView? = null
    private var dropoffDateTextView: TextView? = null
    private var pickupDateTextView: TextView? = null

    private var priceInCentsTextView: TextView? = null
    private var validUntilTextView: TextView? = null
    private var quotationCreatedAtTextView: TextView? = null
    private var currencyTextView: TextView? = null
    private var priceTextView: TextView? = null
    private var acceptedAtTitleTextView: TextView? = null
    private var acceptedAtTextView: TextView? = null
    private var acceptedQuoteIcon: ImageView? = null
    private var statusTagCardView: MaterialCardView? = null
    private var statusTagTextView: TextView? = null
    private var rejectedStatusTextView: TextView? = null


    private var additionalInfoContainer: ViewGroup? = null
    private var additionalInfoTextView: TextView? = null
    /**
     * Tap target that switches additionalInfoTextView between one line and expanded text;
     * expandableRemarksIcon shows the matching chevron.
     */
    private var expandableRemarksContainer: ViewGroup? = null
    private var expandableRemarksIcon: ImageView? = null


    private var companyTextView: TextView? = null
    private var companyNameTextView: TextView? = null

    private var quotationStatusTagTextView: TextView? = null
    private var quotationStatusCardView: MaterialCardView? = null
    private var quotedPriceTextView: TextView? = null
    private var offeredPriceTextView: TextView? = null
    private var timerTextView: TextView? = null
    private var quickDealIndicator: ImageView? = null

    /**
     * These nested views are configured with the resolved request and company objects, not with
     * the quotation itself.
     */
    private var quotationRequestView: TpgQuotationRequestView? = null
    private var transporterProfileView: TpgTransporterProfileView? = null


    init {
        // A missing viewLayout attribute yields 0, in which case nothing is inflated and the
        // lookups below find no views.
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0)
        try {
            val layoutId = typedArray.getResourceId(R.styleable.Firmament_viewLayout, 0)
            if (layoutId != 0) {
                inflate(context, layoutId, this)
            }
        } finally {
            // Recycling in finally releases the typed array even if inflation throws.
            typedArray.recycle()
        }

        // Ids are resolved by name rather than through R.id constants, so this class works with
        // any layout that uses these names. A name absent from the package resolves to 0 and finds
        // no view.
        titleTextView = findViewById(context.resources.getIdentifier("titleTextView", "id", context.packageName))
        vehicleTypeView = findViewById(context.resources.getIdentifier("vehicleTypeView", "id", context.packageName))
        dropoffDateTextView = findViewById(context.resources.getIdentifier("dropoffDateTextView", "id", context.packageName))
        pickupDateTextView = findViewById(context.resources.getIdentifier("pickupDateTextView", "id", context.packageName))

        priceInCentsTextView = findViewById(context.resources.getIdentifier("priceInCentsTextView", "id", context.packageName))
        validUntilTextView = findViewById(context.resources.getIdentifier("validUntilTextView", "id", context.packageName))
        quotationCreatedAtTextView = findViewById(context.resources.getIdentifier("quotationCreatedAtTextView", "id", context.packageName))
        currencyTextView = findViewById(context.resources.getIdentifier("currencyTextView", "id", context.packageName))
        priceTextView = findViewById(context.resources.getIdentifier("priceTextView", "id", context.packageName))
        acceptedAtTitleTextView = findViewById(context.resources.getIdentifier("acceptedAtTitleTextView", "id", context.packageName))
        acceptedAtTextView = findViewById(context.resources.getIdentifier("acceptedAtTextView", "id", context.packageName))
        acceptedQuoteIcon = findViewById(context.resources.getIdentifier("acceptedQuoteIcon", "id", context.packageName))
        statusTagCardView = findViewById(context.resources.getIdentifier("statusTagCardView", "id", context.packageName))
        statusTagTextView = findViewById(context.resources.getIdentifier("statusTagTextView", "id", context.packageName))
        rejectedStatusTextView = findViewById(context.resources.getIdentifier("rejectedStatusTextView", "id", context.packageName))


        additionalInfoContainer = findViewById(context.resources.getIdentifier("additionalInfoContainer", "id", context.packageName))
        additionalInfoTextView = findViewById(context.resources.getIdentifier("additionalInfoTextView", "id", context.packageName))
        expandableRemarksContainer = findViewById(context.resources.getIdentifier("expandableRemarksContainer", "id", context.packageName))
        expandableRemarksIcon = findViewById(context.resources.getIdentifier("expandableRemarksIcon", "id", context.packageName))


        companyTextView = findViewById(context.resources.getIdentifier("companyTextView", "id", context.packageName))
        companyNameTextView = findViewById(context.resources.getIdentifier("companyNameTextView", "id", context.packageName))

        quotationStatusTagTextView = findViewById(context.resources.getIdentifier("quotationStatusTagTextView", "id", context.packageName))
        quotationStatusCardView = findViewById(context.resources.getIdentifier("quotationStatusCardView", "id", context.packageName))
        quotedPriceTextView = findViewById(context.resources.getIdentifier("quotedPriceTextView", "id", context.packageName))
        offeredPriceTextView = findViewById(context.resources.getIdentifier("offeredPriceTextView", "id", context.packageName))
        timerTextView = findViewById(context.resources.getIdentifier("timerTextView", "id", context.packageName))
        quickDealIndicator = findViewById(context.resources.getIdentifier("quickDealIndicator", "id", context.packageName))

        quotationRequestView = findViewById(context.resources.getIdentifier("quotationRequestView", "id", context.packageName))
        transporterProfileView = findViewById(context.resources.getIdentifier("transporterProfileView", "id", context.packageName))
    }

    override fun configure(item: TpgQuotation) {

        // Theme colours are resolved once per call and shared by the status rules below. DROPOFF
        // and PICKUP double as the Accepted and Offered tag colours.
        val colorAccent = appColor(AppTheme.Color.ACCENT)
        val colorTertiary = appColor(AppTheme.Color.TERTIARY)
        val colorPrimary = appColor(AppTheme.Color.PRIMARY)
        val colorDropoffOrAccepted = appColor(AppTheme.Color.DROPOFF)
        val colorPickupOrOffered = appColor(AppTheme.Color.PICKUP)

        titleTextView?.text = item.title

        // A null or blank remark hides its container but still puts "-" in the text view. For
        // example, "  " gives the text "-" with the container GONE. Non-blank text is shown as
        // given.
        item.additionalInfo.let { additionalInfo ->
            additionalInfoTextView?.text =
                if (additionalInfo.isNullOrBlank()) "-"
                else item.additionalInfo

            additionalInfoContainer?.visibility =
                if (additionalInfo.isNullOrBlank()) View.GONE
                else View.VISIBLE
        }
        // Toggles the remarks between a single line and the expanded text
        expandableRemarksContainer?.setOnClickListener {
            // A line count of 1 is read as the collapsed state: a tap then allows up to 100 lines,
            // swaps in the up chevron and hides the keyboard. Any other count collapses back to
            // one line. lineCount reflects the laid-out text, so a remark that fits on one line
            // always takes the expand branch. Each configure call replaces the listener.
            if (additionalInfoTextView?.lineCount == 1) {
                this.hideSoftInputKeyboard()
                additionalInfoTextView?.maxLines = 100
                expandableRemarksIcon?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_chevron_up_accent))
            }
            else {
                additionalInfoTextView?.maxLines = 1
                expandableRemarksIcon?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_chevron_down_accent))
            }
        }

        // A missing vehicle type resets the nested view, so a reused card does not keep the
        // previous quotation's vehicle.
        item.vehicleType?.let { nonNullVehicleType ->
            if (vehicleTypeView != null) vehicleTypeView?.configure(nonNullVehicleType)
        } ?: run {
            vehicleTypeView?.resetView()
        }

        // A null date makes the ?. chain yield null, which the TextView shows as empty.
        dropoffDateTextView?.text = item.dropoffDate?.formatted()
        pickupDateTextView?.text = item.pickupDate?.formatted()

        currencyTextView?.text = item.currency
        // companyTextView shows the reference's toString. companyNameTextView needs the resolved
        // actualObject and stays empty when it is null.
        companyTextView?.text = item.company?.toString()
        companyNameTextView?.text = item.company?.actualObject?.name

        // The same priceInCents is rendered three times: here with an empty prefix, and below with
        // "RM" for the quoted and offered prices.
        priceInCentsTextView?.text = item.priceInCents.priceDisplay("")
        priceTextView?.text = item.displayPrice
        // Accepted wins over expiry, so an accepted quotation past its expiry is still accent.
        // Otherwise, an expired or Rejected quotation gives tertiary, and any other gives primary.
        priceTextView?.setTextColor(
            when {
                item.quotationStatus == TpgQuotation.QuotationStatus.Accepted -> colorAccent
                item.hasExpired || item.quotationStatus == TpgQuotation.QuotationStatus.Rejected -> colorTertiary
                else -> colorPrimary
            }
        )

        // With no resolved request, both the request panel and the quick-deal badge are hidden. A
        // resolved request shows the panel, and shows the badge only for QUICK_DEAL.
        item.quotationRequest?.actualObject?.let {nonNullQR ->
            quotationRequestView?.visibility = View.VISIBLE
            quotationRequestView?.configure(nonNullQR)

            quickDealIndicator?.visibility =
                if (nonNullQR.requestType == TpgQuotationRequest.RequestType.QUICK_DEAL) View.VISIBLE
                else View.GONE
        } ?: run {
            quickDealIndicator?.visibility = View.GONE
            quotationRequestView?.visibility = View.GONE
        }

        // The transporter profile is shown only when the company reference resolves to an object.
        item.company?.actualObject?.let {
            transporterProfileView?.configure(it)
            transporterProfileView?.visibility = View.VISIBLE
        } ?: run {
            transporterProfileView?.visibility = View.GONE
        }



        quotationCreatedAtTextView?.text = item.createdAt.formatted()
        // validUntil and acceptedAt use the same explicit pattern, while createdAt uses the
        // default formatted output.
        val validUntilDateString = item.validUntil?.formatted("d MMM yyyy, h:mma")

        // The "(Expired)" suffix and SECONDARY colour apply only to New quotations past expiry. An
        // expired Accepted or Rejected quotation shows the plain date in PRIMARY. The else branch
        // resets the colour on reused views.
        if (item.hasExpired && item.quotationStatus == TpgQuotation.QuotationStatus.New) {
            validUntilTextView?.text = "%s (Expired)".format(validUntilDateString)
            validUntilTextView?.setTextColor(appColor(AppTheme.Color.SECONDARY))
        }
        else {
            validUntilTextView?.text = validUntilDateString
            validUntilTextView?.let { nonNullValidUntilTextView ->
                nonNullValidUntilTextView.setTextColor(appColor(AppTheme.Color.PRIMARY))
            }
        }

        acceptedQuoteIcon?.visibility =
            if (item.quotationStatus != TpgQuotation.QuotationStatus.Accepted) View.GONE
            else View.VISIBLE
        // The acceptedAt text is always written, but the value and its title are visible only when
        // the status is Accepted and acceptedAt is set. An Accepted quotation without a date shows
        // only the icon.
        acceptedAtTextView?.text =
            item.acceptedAt?.formatted("d MMM yyyy, h:mma")
        acceptedAtTextView?.visibility =
            if (item.quotationStatus == TpgQuotation.QuotationStatus.Accepted && item.acceptedAt != null) View.VISIBLE
            else View.GONE
        acceptedAtTitleTextView?.visibility =
            if (item.quotationStatus == TpgQuotation.QuotationStatus.Accepted && item.acceptedAt != null) View.VISIBLE
            else View.GONE

        acceptedAtTextView?.setTextColor(
            if (item.hasExpired && item.quotationStatus != TpgQuotation.QuotationStatus.Accepted) colorTertiary
            else colorPrimary
        )
        // The rejected label is shown for Rejected status alone, regardless of expiry.
        rejectedStatusTextView?.visibility =
            if (item.quotationStatus != TpgQuotation.QuotationStatus.Rejected) View.GONE
            else View.VISIBLE

        // The strike rule below applies the accent colour to the quoted price whenever it is not
        // struck through.
        quotedPriceTextView?.text = item.priceInCents.priceDisplay("RM")

        // Rejected, or expired and not accepted, prices are struck through. Clearing the
        // strike-through flag in the other branch removes it on reuse.
        if (item.quotationStatus == TpgQuotation.QuotationStatus.Rejected || (item.hasExpired && item.quotationStatus != TpgQuotation.QuotationStatus.Accepted)) {
            quotedPriceTextView?.setTextColor(colorTertiary)
            quotedPriceTextView?.let { it.paintFlags = it.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG }
        }
        else {
            quotedPriceTextView?.setTextColor(colorAccent)
            quotedPriceTextView?.let { it.paintFlags = it.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv() }
        }

        // The offered price follows the same strike rule as the quoted price. Only its normal
        // colour differs: primary instead of accent.
        offeredPriceTextView?.text = item.priceInCents.priceDisplay("RM")
        if (item.quotationStatus == TpgQuotation.QuotationStatus.Rejected || (item.hasExpired && item.quotationStatus != TpgQuotation.QuotationStatus.Accepted)) {
            offeredPriceTextView?.setTextColor(colorTertiary)
            offeredPriceTextView?.let { it.paintFlags = it.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG }
        }
        else {
            offeredPriceTextView?.setTextColor(colorPrimary)
            offeredPriceTextView?.let { it.paintFlags = it.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv() }
        }

        // A Pending, unexpired request shows the timer in place of the status card. Every other
        // case shows the card, including a quotation with no resolved request. The card reads
        // "Rejected" for rejected quotations and "Closed" for any other status, Accepted included.
        // While the timer is shown, the tag text is left as it was.
        val quotationRequest = item.quotationRequest?.actualObject
        if (quotationRequest?.quotationRequestStatus == TpgQuotationRequest.QuotationRequestStatus.Pending && !quotationRequest.hasExpired) {
            quotationStatusCardView?.visibility = View.GONE
            timerTextView?.visibility = View.VISIBLE
        }
        else {
            quotationStatusCardView?.visibility = View.VISIBLE
            timerTextView?.visibility = View.GONE

            if(item.quotationStatus == TpgQuotation.QuotationStatus.Rejected)
                quotationStatusTagTextView?.text = "Rejected"
            else quotationStatusTagTextView?.text = "Closed"
        }

        // The tag checks Accepted, then Rejected, then expiry, then falls back to Offered. For
        // example, a Rejected quotation past expiry reads "Rejected", and a New one past expiry
        // reads "Expired". The text and the card stroke share one colour in each case.
        if (item.quotationStatus == TpgQuotation.QuotationStatus.Accepted) {
            statusTagTextView?.text = "Accepted"
            statusTagTextView?.setTextColor(colorDropoffOrAccepted)
            statusTagCardView?.setStrokeColor(colorDropoffOrAccepted)
        } else if (item.quotationStatus == TpgQuotation.QuotationStatus.Rejected) {
            statusTagTextView?.text = "Rejected"
            statusTagTextView?.setTextColor(colorTertiary)
            statusTagCardView?.setStrokeColor(colorTertiary)
        } else if (item.hasExpired) {
            statusTagTextView?.text = "Expired"
            statusTagTextView?.setTextColor(colorTertiary)
            statusTagCardView?.setStrokeColor(colorTertiary)
        } else {
            statusTagTextView?.text = "Offered"
            statusTagTextView?.setTextColor(colorPickupOrOffered)
            statusTagCardView?.setStrokeColor(colorPickupOrOffered)
        }
    }
}

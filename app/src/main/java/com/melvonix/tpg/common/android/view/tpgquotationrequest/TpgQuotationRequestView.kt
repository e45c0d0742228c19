/*
 * Renders one quotation request as a card or detail screen in a FrameLayout whose layout comes
 * from a styleable attribute, and runs a per-second countdown for its deadlines. The constructor
 * inflates the layout and resolves child views by resource name. Any of them may be absent, so
 * every later access is null-safe. configure fills the views from a TpgQuotationRequest and starts
 * the countdown; a java.util.Timer ticks on a background thread and posts each update to the main
 * thread. When the final deadline passes, the Delegate is told. onAttachedToWindow restarts the
 * countdown after the view is reattached.
 */
package com.melvonix.tpg.common.android.view.tpgquotationrequest

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TextAppearanceSpan
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.utils.convertDpToPixels
import com.melvonix.tpg.common.android.view.AppTheme
import com.melvonix.tpg.common.android.view.appColor
import com.melvonix.tpg.common.android.view.tpgitem.TpgItemView
import com.melvonix.tpg.common.android.view.tpgitemphoto.TpgItemPhotoView
import com.melvonix.tpg.common.android.view.tpgquotation.TpgQuotationView
import com.melvonix.tpg.domain.SettingsExtensions
import com.melvonix.tpg.domain.digitsOnly
import com.melvonix.tpg.domain.formatted
import com.melvonix.tpg.domain.priceDisplay
import com.melvonix.tpg.domain.relative
import com.melvonix.tpg.domain.logistics.Address.BuildingType
import com.melvonix.tpg.domain.logistics.displayString
import com.melvonix.tpg.domain.logistics.TpgBooking.BookingStatus
import com.melvonix.tpg.domain.logistics.company
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder.DispatchType
import com.melvonix.tpg.domain.logistics.TpgItem
import com.melvonix.tpg.domain.logistics.TpgItemPhoto
import com.melvonix.tpg.domain.logistics.isValid
import com.melvonix.tpg.domain.logistics.TpgQuotationRequest
import com.melvonix.tpg.domain.logistics.TpgQuotationRequest.QuotationRequestStatus
import com.melvonix.tpg.domain.logistics.TpgQuotationRequest.RequestType
import com.melvonix.tpg.domain.logistics.hasExpired
import com.melvonix.tpg.domain.logistics.quotationsPriceRange
import com.melvonix.tpg.domain.profiles.tpgTransporterProfile
import com.melvonix.tpg.packages.merchantable.displayPrice
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TpgQuotationRequestView : FrameLayout, TpgQuotationRequestViewProtocol {
    /**
     * Receives the expiry callback; with no delegate set, an ended countdown just stops and
     * nothing is notified.
     */
    var delegate: Delegate? = null

    /**
     * Last request passed to configure, kept so onAttachedToWindow can restart the countdown for
     * it.
     */
    private var quotationRequest: TpgQuotationRequest? = null
    /**
     * Timer currently driving the countdown. It is replaced or cancelled on each reconfigure, on
     * detach and at the deadline, and ticks check identity against it so a stale timer never
     * writes text.
     */
    private var countdownTimer: Timer? = null

    /**
     * Callback for the moment the final countdown deadline (expireAt) has passed while the view is
     * attached.
     */
    interface Delegate {
        fun onQuotationRequestExpiryCountdownComplete(quotationRequest: TpgQuotationRequest)
    }

    /**
     * The layout resource comes from the Firmament_viewLayout attribute; if it is missing (0),
     * nothing is inflated and every lookup below returns null.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0)
        // The try/finally recycles the TypedArray even if inflation throws.
        try {
            val layoutResource = array.getResourceId(R.styleable.Firmament_viewLayout, 0)
            if (layoutResource != 0)
                inflate(context, layoutResource, this)
        } finally {
            array.recycle()
        }

        // Views are found by resource name, not by R.id. A name absent from the inflated layout
        // makes getIdentifier return 0 and findViewById return null, so a layout can include only
        // the views it needs.
        titleTextView = findViewById(context.resources.getIdentifier("titleTextView", "id", context.packageName))
        slugTextView = findViewById(context.resources.getIdentifier("slugTextView", "id", context.packageName))
        createdAtTextView = findViewById(context.resources.getIdentifier("createdAtTextView", "id", context.packageName))
        quickDealIndicator = findViewById(context.resources.getIdentifier("quickDealIndicator", "id", context.packageName))
        recipientNameTextView = findViewById(context.resources.getIdentifier("recipientNameTextView", "id", context.packageName))
        recipientEmailTextView = findViewById(context.resources.getIdentifier("recipientEmailTextView", "id", context.packageName))
        recipientEmailButton = findViewById(context.resources.getIdentifier("recipientEmailButton", "id", context.packageName))
        recipientPhoneTextView = findViewById(context.resources.getIdentifier("recipientPhoneTextView", "id", context.packageName))
        recipientPhoneButton = findViewById(context.resources.getIdentifier("recipientPhoneButton", "id", context.packageName))
        recipientUnitNumberTextView = findViewById(context.resources.getIdentifier("recipientUnitNumberTextView", "id", context.packageName))
        senderNameTextView = findViewById(context.resources.getIdentifier("senderNameTextView", "id", context.packageName))
        senderEmailTextView = findViewById(context.resources.getIdentifier("senderEmailTextView", "id", context.packageName))
        senderEmailButton = findViewById(context.resources.getIdentifier("senderEmailButton", "id", context.packageName))
        senderPhoneTextView = findViewById(context.resources.getIdentifier("senderPhoneTextView", "id", context.packageName))
        senderPhoneButton = findViewById(context.resources.getIdentifier("senderPhoneButton", "id", context.packageName))
        senderUnitNumberTextView = findViewById(context.resources.getIdentifier("senderUnitNumberTextView", "id", context.packageName))
        fromAddressTextView = findViewById(context.resources.getIdentifier("fromAddressTextView", "id", context.packageName))
        fromHighRiseBuildingTextView = findViewById(context.resources.getIdentifier("fromHighRiseBuildingTextView", "id", context.packageName))
        toAddressTextView = findViewById(context.resources.getIdentifier("toAddressTextView", "id", context.packageName))
        toHighRiseBuildingTextView = findViewById(context.resources.getIdentifier("toHighRiseBuildingTextView", "id", context.packageName))
        quotationsCountTextView = findViewById(context.resources.getIdentifier("quotationsCountTextView", "id", context.packageName))
        timerTextView = findViewById(context.resources.getIdentifier("timerTextView", "id", context.packageName))
        hasUnreadBroadcastView = findViewById(context.resources.getIdentifier("hasUnreadBroadcastView", "id", context.packageName))
        urgencyTextView = findViewById(context.resources.getIdentifier("urgencyTextView", "id", context.packageName))
        budgetTextView = findViewById(context.resources.getIdentifier("budgetTextView", "id", context.packageName))
        budgetWithTitleTextView = findViewById(context.resources.getIdentifier("budgetWithTitleTextView", "id", context.packageName))
        tpgItemView = findViewById(context.resources.getIdentifier("tpgItemView", "id", context.packageName))
        itemTextView = findViewById(context.resources.getIdentifier("itemTextView", "id", context.packageName))
        itemPhotoView = findViewById(context.resources.getIdentifier("itemPhotoView", "id", context.packageName))

        fromStateTextView = findViewById(context.resources.getIdentifier("fromStateTextView", "id", context.packageName))
        toStateTextView = findViewById(context.resources.getIdentifier("toStateTextView", "id", context.packageName))
        fromToTextView = findViewById(context.resources.getIdentifier("fromToTextView", "id", context.packageName))
        distanceTextView = findViewById(context.resources.getIdentifier("distanceTextView", "id", context.packageName))

        quotationPriceTextView = findViewById(context.resources.getIdentifier("quotationPriceTextView", "id", context.packageName))
        quotationValidUntilTextView = findViewById(context.resources.getIdentifier("quotationValidUntilTextView", "id", context.packageName))
        tpgQuotationView = findViewById(context.resources.getIdentifier("tpgQuotationView", "id", context.packageName))
        quotationPriceRangeTextView = findViewById(context.resources.getIdentifier("quotationPriceRangeTextView", "id", context.packageName))
        transporterTextView = findViewById(context.resources.getIdentifier("transporterTextView", "id", context.packageName))
        quotationCountTitleTextView = findViewById(context.resources.getIdentifier("quotationCountTitleTextView", "id", context.packageName))
        pickupInfoLayout = findViewById(context.resources.getIdentifier("pickupInfoLayout", "id", context.packageName))
        pickupInfoTextView = findViewById(context.resources.getIdentifier("pickupInfoTextView", "id", context.packageName))
        dropoffInfoLayout = findViewById(context.resources.getIdentifier("dropoffInfoLayout", "id", context.packageName))
        dropoffInfoTextView = findViewById(context.resources.getIdentifier("dropoffInfoTextView", "id", context.packageName))
        bookingStatusInfoLayout = findViewById(context.resources.getIdentifier("bookingStatusInfoLayout", "id", context.packageName))
        commentsPublishedCountTitleTextView = findViewById(context.resources.getIdentifier("commentsPublishedCountTitleTextView", "id", context.packageName))
        commentsPublishedCountTextView = findViewById(context.resources.getIdentifier("commentsPublishedCountTextView", "id", context.packageName))

        insuranceContainer = findViewById(context.resources.getIdentifier("insuranceContainer", "id", context.packageName))
        insuranceCoverageCentsTextView = findViewById(context.resources.getIdentifier("insuranceCoverageCentsTextView", "id", context.packageName))
        insuranceCategoryTypeTextView = findViewById(context.resources.getIdentifier("insuranceCategoryTypeTextView", "id", context.packageName))
        insuranceDescriptionTextView = findViewById(context.resources.getIdentifier("insuranceDescriptionTextView", "id", context.packageName))
        insurancePremiumTitleTextView = findViewById(context.resources.getIdentifier("insurancePremiumTitleTextView", "id", context.packageName))
        insurancePremiumTextView = findViewById(context.resources.getIdentifier("insurancePremiumTextView", "id", context.packageName))
        insurancePremiumWithTitleTextView = findViewById(context.resources.getIdentifier("insurancePremiumWithTitleTextView", "id", context.packageName))
        insuranceCoverageWithCategoryTypeTitleTextView = findViewById(context.resources.getIdentifier("insuranceCoverageWithCategoryTypeTitleTextView", "id", context.packageName))
        insuranceCoverageWithCategoryTypeTextView = findViewById(context.resources.getIdentifier("insuranceCoverageWithCategoryTypeTextView", "id", context.packageName))


        // The fixed disclaimer text is styled so that only its trailing terms phrase becomes a
        // small, accent-coloured, tappable link.
        val insuranceText = "Deliver your items with peace of mind, protect your item from stolen, damage and accident during transit *Subject to Terms and Conditions."

        val spannableString = SpannableString(insuranceText)

        val keyword = "*Subject to Terms and Conditions"
        // The keyword is a literal substring of insuranceText, so indexOf finds it; all three
        // spans share the same start and end range.
        val start = insuranceText.indexOf(keyword)
        val end = start + keyword.length
        spannableString.setSpan(TextAppearanceSpan(context, R.style.Caption1), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val accentColor = appColor(AppTheme.Color.ACCENT)
        spannableString.setSpan(ForegroundColorSpan(accentColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Tapping the span opens the insurance info URL from settings in a browser via
        // ACTION_VIEW; if the setting has no value, the tap does nothing.
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val url = SettingsExtensions.INSURANCE_INFO_URL.optStringValue
                if (url != null) {
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    context.startActivity(browserIntent)
                }
            }
            // Overriding with an empty body skips ClickableSpan's default link colour and
            // underline, so the ForegroundColorSpan accent colour stays visible.
            override fun updateDrawState(ds: TextPaint) {
                // Do not change text color
            }
        }
        spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        insuranceDescriptionTextView?.text = spannableString
        // LinkMovementMethod is what lets a TextView deliver taps to a ClickableSpan; without it,
        // the span would render but never react.
        insuranceDescriptionTextView?.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Child views resolved in the constructor; each stays null when the inflated layout lacks a
     * view with that name.
     */
    private var titleTextView: TextView? = null
    private var slugTextView: TextView? = null
    private var createdAtTextView: TextView? = null
    private var quickDealIndicator: ImageView? = null
    private var recipientNameTextView: TextView? = null
    private var recipientEmailTextView: TextView? = null
    private var recipientEmailButton: Button? = null
    private var recipientPhoneTextView: TextView? = null
    private var recipientPhoneButton: Button? = null
    private var recipientUnitNumberTextView: TextView? = null
    private var senderNameTextView: TextView? = null
    private var senderEmailTextView: TextView? = null
    private var senderEmailButton: Button? = null
    private var senderPhoneTextView: TextView? = null
    private var senderPhoneButton: Button? = null
    private var senderUnitNumberTextView: TextView? = null
    private var fromAddressTextView: TextView? = null
    private var fromHighRiseBuildingTextView: TextView? = null
    private var toAddressTextView: TextView? = null
    private var toHighRiseBuildingTextView: TextView? = null
    private var quotationsCountTextView: TextView? = null
    private var timerTextView: TextView? = null
    private var hasUnreadBroadcastView: TextView? = null
    private var urgencyTextView: TextView? = null
    private var budgetTextView: TextView? = null
    private var budgetWithTitleTextView: TextView? = null
    private var tpgItemView: TpgItemView? = null
    private var itemTextView: TextView? = null
    private var itemPhotoView: TpgItemPhotoView? = null
    private var fromStateTextView: TextView? = null
    private var toStateTextView: TextView? = null
    private var fromToTextView: TextView? = null
    private var distanceTextView: TextView? = null
    private var quotationPriceTextView: TextView? = null
    private var quotationValidUntilTextView: TextView? = null
    private var tpgQuotationView: TpgQuotationView? = null
    private var quotationPriceRangeTextView: TextView? = null
    private var transporterTextView: TextView? = null
    private var quotationCountTitleTextView: TextView? = null
    private var pickupInfoLayout: LinearLayout? = null
    private var pickupInfoTextView: TextView? = null
    private var dropoffInfoLayout: LinearLayout? = null
    private var dropoffInfoTextView: TextView? = null
    private var bookingStatusInfoLayout: LinearLayout? = null
    private var commentsPublishedCountTitleTextView: TextView? = null
    private var commentsPublishedCountTextView: TextView? = null

    /**
     * Insurance views; insuranceContainer is hidden as a whole unless coverage, category and
     * premium are all present.
     */
    private var insuranceContainer: ViewGroup? = null
    private var insuranceCoverageCentsTextView: TextView? = null
    private var insuranceCategoryTypeTextView: TextView? = null
    private var insuranceDescriptionTextView: TextView? = null
    private var insurancePremiumTitleTextView: TextView? = null
    private var insurancePremiumTextView: TextView? = null
    private var insurancePremiumWithTitleTextView: TextView? = null
    private var insuranceCoverageWithCategoryTypeTitleTextView: TextView? = null
    private var insuranceCoverageWithCategoryTypeTextView: TextView? = null

    /**
     * Pushes every field of the request into the views, clearing or hiding leftovers from a
     * previous request where a branch hides them. It can be called again on the same view for a
     * different request.
     */
    override fun configure(item: TpgQuotationRequest) {
        val universe = OMUniverse.shared()

        // Prefers the item from the shared OMUniverse lookup by id, falling back to the
        // reference's own actualObject when the lookup returns null.
        val tpgItem = universe.find(item.item?.id, TpgItem::class.java, true) ?: item.item?.actualObject
        quotationRequest = item

        // Any earlier timer is cancelled first so two countdowns never run on one view; a
        // countdown starts only if the layout has a timer text view.
        countdownTimer?.cancel()
        countdownTimer = null
        if (timerTextView != null) {
            configureCountdownTimer(item)
        }
        quickDealIndicator?.visibility = if (item.requestType === RequestType.QUICK_DEAL) VISIBLE else GONE

        // 8 dp converted to pixels, used as the gap between each contact button's icon and its
        // text.
        val pixel = context.convertDpToPixels(8)

        recipientNameTextView?.text = item.recipientName
        // A null or blank email shows "N/A" and hides the action button; otherwise the address is
        // shown and the button is made visible.
        if (item.recipientEmail.isNullOrBlank()) {
            recipientEmailTextView?.text = "N/A"
            recipientEmailButton?.visibility = GONE
        } else {
            recipientEmailTextView?.text = item.recipientEmail
            recipientEmailButton?.compoundDrawablePadding = pixel
            recipientEmailButton?.visibility = VISIBLE
        }

        if (item.recipientPhone.isNullOrBlank()) {
            recipientPhoneTextView?.text = "N/A"
            recipientPhoneButton?.visibility = GONE
        } else {
            // Phone numbers are shown as "+" followed by the digitsOnly form of the stored value,
            // on both the label and the button.
            recipientPhoneTextView?.text = "+" + item.recipientPhone?.digitsOnly
            recipientPhoneButton?.text = "+" + item.recipientPhone?.digitsOnly
            recipientPhoneButton?.compoundDrawablePadding = pixel
            recipientPhoneButton?.visibility = VISIBLE
        }

        // A missing unit number shows "-".
        recipientUnitNumberTextView?.text = item.recipientUnitNumber ?: "-"

        senderNameTextView?.text = item.senderName
        if (item.senderEmail.isNullOrBlank()) {
            senderEmailTextView?.text = "N/A"
            senderEmailButton?.visibility = GONE
        } else {
            senderEmailTextView?.text = item.senderEmail
            senderEmailButton?.compoundDrawablePadding = pixel
            senderEmailButton?.visibility = VISIBLE
        }

        if (item.senderPhone.isNullOrBlank()) {
            senderPhoneTextView?.text = "N/A"
            senderPhoneButton?.visibility = GONE
        } else {
            senderPhoneTextView?.text = "+" + item.senderPhone?.digitsOnly
            senderPhoneButton?.text = "+" + item.senderPhone?.digitsOnly
            senderPhoneButton?.compoundDrawablePadding = pixel
            senderPhoneButton?.visibility = VISIBLE
        }

        senderUnitNumberTextView?.text = item.senderUnitNumber ?: "-"

        // The title prefers the upper-cased slug, then the upper-cased title, then an empty
        // string.
        titleTextView?.text = item.slug?.toUpperCase()?.toString() ?: item.title?.toUpperCase() ?: ""
        createdAtTextView?.text = item.createdAt.formatted()
        slugTextView?.text = item.slug?.toString() ?: item.title.toString()
        // The slug row is hidden when the slug is null or empty.
        slugTextView?.visibility = if (item.slug.isNullOrEmpty()) GONE else VISIBLE
        // Exactly 1 gives the singular label; any other count, including 0, gives the plural. A
        // count of 0 or below shows "0 ". The trailing space separates the number from the label,
        // e.g. 3 becomes "3 " followed by "Quotations".
        quotationCountTitleTextView?.text = if (item.quotationsValidCount == 1) "Quotation" else "Quotations"
        quotationsCountTextView?.text = if (item.quotationsValidCount <= 0) "0 " else "${item.quotationsValidCount} "

        // Configure addresses
        val fromAddress = item.fromAddress
        fromAddressTextView?.text = item.fromAddress?.actualObject?.displayString ?: "-"
        // The high-rise marker appears only when the resolved address has building type
        // ApartmentCondoFlat; an unresolved address hides it.
        fromHighRiseBuildingTextView?.visibility = if (fromAddress?.actualObject?.buildingType === BuildingType.ApartmentCondoFlat) VISIBLE else GONE

        val toAddress = item.toAddress
        toAddressTextView?.text = item.toAddress?.actualObject?.displayString ?: "-"
        toHighRiseBuildingTextView?.visibility = if (toAddress?.actualObject?.buildingType === BuildingType.ApartmentCondoFlat) VISIBLE else GONE

        urgencyTextView?.text = item.urgency ?: "-"

        // Budget is formatted with an RM prefix by priceDisplay; a null budget shows "-" in both
        // the plain and titled views.
        val budget = item.budgetInCents?.priceDisplay("RM") ?: "-"
        budgetTextView?.text = budget
        budgetWithTitleTextView?.text = "Budget: $budget"

        // Configure item photo
        itemPhotoView?.resetView()
        if (tpgItem != null) {
            itemTextView?.text = tpgItem.toString()
            this.tpgItemView?.configure(tpgItem)
            // Shows the earliest photo by createdAt, after dropping references whose actualObject
            // is null. If none remain, the photo view stays reset.
            tpgItem.photos?.mapNotNull { tpgItemPhoto -> tpgItemPhoto.actualObject }?.sortedBy { tpgItemPhoto -> tpgItemPhoto.createdAt }
                ?.firstOrNull()?.let { itemPhotoView?.configure(it, true) }
        }

        // Configure from to
        val fromAddressObject = item.fromAddress?.actualObject
        val toAddressObject = item.toAddress?.actualObject
        // The route is written only when both addresses are resolved. A null region shows as
        // "Unknown", e.g. "Selangor → Unknown".
        if (fromAddressObject != null && toAddressObject != null) {
            val fromState = fromAddressObject.region
            val toState = toAddressObject.region

            fromStateTextView?.text = fromState
            toStateTextView?.text = toState
            fromToTextView?.text = "${fromState ?: "Unknown"} \u2192 ${toState ?: "Unknown"}"
        }

        // Configure quotation
        quotationPriceTextView?.visibility = GONE
        // Both quotation rows are hidden up front so they stay hidden when no quotation matches
        // below.
        quotationValidUntilTextView?.visibility = GONE
        // Picks the first quotation that isValid and whose company id equals the current user's
        // transporter profile id, i.e. the viewer's own quote.
        val quotation = item.quotations.firstOrNull {
                    it.actualObject?.isValid == true &&
                            it.actualObject?.company?.id ==
                            universe.currentUser?.user?.tpgTransporterProfile?.id
                }?.actualObject

        if (quotation != null) {
            quotationPriceTextView?.text = "Quoted: ${quotation.displayPrice}"
            // The label reads "Expired" but shows the quotation's validUntil date, formatted as d
            // MMM yyyy.
            quotationValidUntilTextView?.text = "Expired: ${quotation.validUntil?.formatted("d MMM yyyy")}"

            quotationPriceTextView?.visibility = VISIBLE
            quotationValidUntilTextView?.visibility = VISIBLE

            tpgQuotationView?.configure(quotation)
        }

        // Configure quotation range
        quotationPriceRangeTextView?.text = item.quotationsPriceRange

        val booking = item.booking?.actualObject

        transporterTextView?.text = booking?.company?.actualObject?.name

        // Dispatch orders are resolved and the first Pickup and first Dropoff order are chosen;
        // either may be null if the booking has none of that type.
        val allTpgDispatchOrders = booking?.dispatchOrders?.mapNotNull { tpgDispatchOrders -> tpgDispatchOrders.actualObject }
        val tpgPickupDispatchOrder = allTpgDispatchOrders?.firstOrNull { tpgDispatchOrder -> tpgDispatchOrder.dispatchType == DispatchType.Pickup }
        val tpgDropoffDispatchOrder = allTpgDispatchOrders?.firstOrNull { tpgDispatchOrder -> tpgDispatchOrder.dispatchType == DispatchType.Dropoff }

        val pickupAt = booking?.dispatchOrdersPickupAt
        val dropoffAt = booking?.dispatchOrdersDropoffAt

        // Cancelled or completed bookings show only the status block. Confirmed bookings show
        // pickup and dropoff blocks. Any other status, or no booking, leaves these visibilities as
        // they were.
        when (booking?.bookingStatus) {
            BookingStatus.CANCELLED,
            BookingStatus.COMPLETED -> {
                bookingStatusInfoLayout?.visibility = VISIBLE
                pickupInfoLayout?.visibility = GONE
                dropoffInfoLayout?.visibility = GONE
            }
            BookingStatus.CONFIRMED -> {

                val pickupDriver = tpgPickupDispatchOrder?.driver?.actualObject
                val pickupVehicle = tpgPickupDispatchOrder?.vehicle?.actualObject

                // With no driver or vehicle on the pickup order, it shows "To be assigned" in the
                // alert colour. Otherwise it shows "name, vehicle number" via joinToString's
                // default ", " separator, e.g. "Ali, WXY1234".
                pickupInfoTextView?.text =
                    if (pickupDriver == null || pickupVehicle == null) {
                        "To be assigned".also {
                            pickupInfoTextView?.setTextColor(appColor(AppTheme.Color.ALERT))
                        }
                    } else {
                        listOf(pickupDriver.name ?: "-", pickupVehicle.vehicleNumber).joinToString()
                            .also {
                                // Even with driver and vehicle assigned, the alert colour is kept
                                // until the booking has a pickup time; once pickupAt is set, the
                                // primary colour is used.
                                if (pickupAt == null) {
                                    pickupInfoTextView?.setTextColor(appColor(AppTheme.Color.ALERT))
                                } else {
                                    pickupInfoTextView?.setTextColor(appColor(AppTheme.Color.PRIMARY))
                                }
                            }
                    }

                val dropoffDriver = tpgDropoffDispatchOrder?.driver?.actualObject
                val dropoffVehicle = tpgDropoffDispatchOrder?.vehicle?.actualObject

                // Same rules as pickup: "To be assigned" when driver or vehicle is missing,
                // otherwise "name, vehicle number", in the alert colour until dropoffAt is set.
                dropoffInfoTextView?.text =
                    if (dropoffDriver == null || dropoffVehicle == null) {
                        "To be assigned".also {
                            dropoffInfoTextView?.setTextColor(appColor(AppTheme.Color.ALERT))
                        }
                    } else {
                        listOf(dropoffDriver.name ?: "-", dropoffVehicle.vehicleNumber).joinToString()
                            .also { dropoffInfoTextView?.setTextColor(appColor(AppTheme.Color.PRIMARY))
                                if (dropoffAt == null) {
                                    dropoffInfoTextView?.setTextColor(appColor(AppTheme.Color.ALERT))
                                } else {
                                    dropoffInfoTextView?.setTextColor(appColor(AppTheme.Color.PRIMARY))
                                }
                            }
                    }

                pickupInfoLayout?.visibility = VISIBLE
                dropoffInfoLayout?.visibility = VISIBLE

                bookingStatusInfoLayout?.visibility = GONE

            }
            else -> {
            }
        }

        // Same singular/plural and non-negative display rules as the quotation count, applied to
        // published comments.
        commentsPublishedCountTitleTextView?.text = if (item.commentsPublishedCount == 1) "Message" else "Messages"
        commentsPublishedCountTextView?.text = if (item.commentsPublishedCount <= 0) "0 " else "${item.commentsPublishedCount} "

        val coverage = item.insuranceCoverageCents
        val category = item.insuranceCategoryType
        val premium = item.insurancePremiumCents

        // The insurance block is filled and shown only when coverage, category and premium are all
        // non-null; otherwise the premium shows "N/A", coverage shows "-", and the container is
        // hidden.
        if (coverage != null && category != null && premium != null) {
            insuranceCoverageCentsTextView?.text = coverage.priceDisplay("RM")


            insuranceCategoryTypeTextView?.text = "Category of Goods: $category"


            // The titled premium passes an empty currency prefix because the title already carries
            // "(RM)".
            insurancePremiumWithTitleTextView?.text = "Premium Amount (RM): ${premium.priceDisplay("")}"
            insurancePremiumTextView?.text = premium.priceDisplay("RM")

            // Combines coverage and category, e.g. coverage with category "Electronics" gives the
            // RM amount followed by " (Electronics)".
            insuranceCoverageWithCategoryTypeTextView?.text = "${coverage.priceDisplay("RM")} ($category)"
            insuranceContainer?.visibility = VISIBLE
        } else {
            insurancePremiumTextView?.text = "N/A"
            insuranceCoverageWithCategoryTypeTextView?.text = "-"
            insuranceContainer?.visibility = GONE
        }
        // Coverage and premium rows depend only on whether a booking reference exists, independent
        // of whether insurance data was present.
        insuranceCoverageWithCategoryTypeTitleTextView?.visibility = if (item.booking == null) GONE else VISIBLE
        insuranceCoverageWithCategoryTypeTextView?.visibility = if (item.booking == null) GONE else VISIBLE

        insurancePremiumTitleTextView?.visibility = if (item.booking == null) GONE else VISIBLE
        insurancePremiumTextView?.visibility = if (item.booking == null) GONE else VISIBLE
    }

    /**
     * Runs the full configure first, then hands the photo tap handler to the item view, so the
     * handler is set on the view that configure just filled.
     */
    fun configure(item: TpgQuotationRequest, itemPhotoSelectAction: (TpgItemPhoto) -> Unit) {
        configure(item)
        tpgItemView?.itemPhotoSelectAction = itemPhotoSelectAction
    }

    /**
     * updateCountdownTimerTextView cancels the timer once the view is detached, so reattaching
     * restarts the countdown from the stored request. Nothing starts if configure was never called
     * or there is no timer view.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val item = quotationRequest
        if (item == null || timerTextView == null)
            return
        configureCountdownTimer(item)
    }

    /**
     * Chooses which deadline to count down to and starts a one-second repeating timer. Expired or
     * non-Pending requests, and targets already in the past, hide the timer view instead.
     */
    private fun configureCountdownTimer(item: TpgQuotationRequest) {
        countdownTimer?.cancel()
        countdownTimer = null

        if (item.hasExpired || item.quotationRequestStatus != QuotationRequestStatus.Pending) {
            timerTextView?.visibility = GONE
            return
        }

        val clarificationPeriodEndAt = item.clarificationPeriodEndAt
        // The default target is the quotation period end, falling back to expireAt.
        var countdownUntil = item.quotationPeriodEndAt ?: item.expireAt
        val now = Date()

        // While the clarification period is still running, its end overrides the default target.
        // Otherwise, if the default target is null or not in the future, the timer is hidden.
        if (clarificationPeriodEndAt != null && now.before(clarificationPeriodEndAt)) {
            countdownUntil = clarificationPeriodEndAt
        } else if (countdownUntil == null || !now.before(countdownUntil)) {
            timerTextView?.visibility = GONE
            return
        }

        // The title is "Quick Deals " for quick deals. Otherwise it is "Chat ends in " when
        // counting to the clarification end, else "Closing in ".
        val timerTitleText = if (item.requestType === RequestType.QUICK_DEAL) "Quick Deals "
        else if (countdownUntil == clarificationPeriodEndAt) "Chat ends in " else "Closing in "

        timerTextView?.visibility = VISIBLE

        // The local timer reference is captured so each tick can check it is still the active
        // timer.
        val timer = Timer()
        countdownTimer = timer
        // The first tick fires immediately (delay 0), then every 1000 ms on the Timer's background
        // thread.
        countdownTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // The UI update is posted to the main thread. Ticks already queued when the timer
                // was replaced or cancelled fail the identity check and write nothing.
                GlobalScope.launch(Dispatchers.Main) {
                    if (countdownTimer === timer)
                        updateCountdownTimerTextView(countdownUntil, timerTitleText, item)
                }
            }
        }, 0, 1000)
    }

    /**
     * Shows the unread marker and draws the message count and label in the primary colour when
     * there are unread broadcasts; otherwise hides the marker and uses the tertiary colour.
     */
    fun setHasUnreadBroadcasts(hasUnreadBroadcasts: Boolean) {
        val unreadColor = appColor(AppTheme.Color.PRIMARY)
        val readColor = appColor(AppTheme.Color.TERTIARY)

        if (hasUnreadBroadcasts) {
            hasUnreadBroadcastView?.visibility = VISIBLE
            commentsPublishedCountTextView?.setTextColor(unreadColor)
            commentsPublishedCountTitleTextView?.setTextColor(unreadColor)
        } else {
            hasUnreadBroadcastView?.visibility = GONE
            commentsPublishedCountTextView?.setTextColor(readColor)
            commentsPublishedCountTitleTextView?.setTextColor(readColor)
        }
    }

    /**
     * Runs on the main thread for each timer tick. It stops the timer when the view is detached or
     * the target has passed; otherwise it writes either a relative date or an hh:mm:ss countdown.
     */
    internal fun updateCountdownTimerTextView(countdownUntil: Date, timerTitleText: String, item: TpgQuotationRequest) {
        if (!isAttachedToWindow) {
            countdownTimer?.cancel()
            countdownTimer = null
            return
        }
        val date = Date()
        // Once the target passes, the timer stops. If expireAt is still ahead (e.g. the
        // clarification period just ended), configureCountdownTimer picks the next target.
        // Otherwise the delegate is notified that the request has expired.
        if (date.after(countdownUntil)) {
            countdownTimer?.cancel()
            countdownTimer = null
            if (date.before(item.expireAt)) {
                configureCountdownTimer(item)
            } else {
                delegate?.onQuotationRequestExpiryCountdownComplete(item)
            }

            return
        }
        // For non-quick-deal requests that have a clarification period, while it is still open or
        // once expireAt is reached, the timer shows a relative date rather than a running clock.
        if (item.requestType !== RequestType.QUICK_DEAL &&
            item.clarificationPeriodEndAt != null &&
            (!date.after(item.clarificationPeriodEndAt) || !date.before(item.expireAt))
        ) {
            val difference = countdownUntil.time - date.time
            // 86400000 ms is one day. More than a day away, the title's "Closing in" becomes
            // "Closing at"; "Chat ends in" titles contain no "Closing in" and stay unchanged.
            if (difference > 86400000) {
                val text = timerTitleText.replace("Closing in", "Closing at")
                val secondaryText = countdownUntil.relative("d MMM yyyy", item)
                timerTextView?.text = attributedTimerText(this, text, secondaryText ?: "")
            } else {
                val secondaryText = countdownUntil.relative("d MMM yyyy", item)
                timerTextView?.text = attributedTimerText(this, timerTitleText, secondaryText ?: "")
            }
        } else {
            // Whole seconds remaining are split into hours, minutes and seconds. For example, 3725
            // s gives sec 5, min 2 and hr 1, shown as "01:02:05" after the title.
            val difference = (countdownUntil.time - date.time) / 1000
            val sec = difference % 60
            val min = difference / 60 % 60
            val hr = (difference - min - sec) / 3600
            val text = String.format("%02d:%02d:%02d", hr, min, sec)
            timerTextView?.text = attributedTimerText(this, timerTitleText, text)
        }
    }
}

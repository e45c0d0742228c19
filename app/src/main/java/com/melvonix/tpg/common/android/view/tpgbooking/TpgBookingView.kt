/*
 * Renders one TpgBooking inside a FrameLayout: the constructor inflates the layout named by the
 * Firmament_viewLayout attribute and looks up every child view by its resource id name.
 * configure(item) then fills fields shared by all statuses and branches on the booking status. For
 * a CONFIRMED booking it passes control to the dispatch overload, which picks pickup or drop-off
 * from the completion flags and fills the QR code, the coloured date line, the driver and vehicle,
 * and the sender or recipient details. That overload also wires the share button to
 * shareSelectAction. All child references are nullable and are written through safe calls, so a
 * child the layout lacks is skipped.
 */
package com.melvonix.tpg.common.android.view.tpgbooking

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.TextAppearanceSpan
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.melvonix.firmament.domain.startOfDay
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.utils.QRCode
import com.melvonix.tpg.common.android.view.AppTheme
import com.melvonix.tpg.common.android.view.appColor
import com.melvonix.tpg.common.android.view.tpgdispatchorder.TpgDispatchOrderView
import com.melvonix.tpg.common.android.view.tpgitem.TpgItemView
import com.melvonix.tpg.common.android.view.tpgitemphoto.TpgItemPhotoView
import com.melvonix.tpg.common.android.view.tpgorder.TpgOrderView
import com.melvonix.tpg.common.android.view.tpgquotation.TpgQuotationView
import com.melvonix.tpg.common.android.view.tpgquotation.VehicleTypeView
import com.melvonix.tpg.common.android.view.tpgquotationrequest.TpgQuotationRequestView
import com.melvonix.tpg.common.android.view.tpgtransporterprofile.TpgTransporterProfileView
import com.melvonix.tpg.domain.formatted
import com.melvonix.tpg.domain.digitsOnly
import com.melvonix.tpg.domain.priceDisplay
import com.melvonix.tpg.domain.logistics.Address
import com.melvonix.tpg.domain.logistics.TpgBooking
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder.DispatchType
import com.melvonix.tpg.domain.logistics.TpgItemPhoto
import com.melvonix.tpg.domain.logistics.company
import com.melvonix.tpg.domain.logistics.deliveryOrder
import com.melvonix.tpg.domain.logistics.pickUpOrder
import com.melvonix.tpg.domain.profiles.TpgDriverProfile
import com.melvonix.tpg.domain.profiles.TpgTransporterProfile
import com.melvonix.tpg.domain.profiles.Vehicle
import com.melvonix.tpg.packages.merchantable.displayPrice
import com.google.android.material.card.MaterialCardView
import java.util.Date
import java.util.Locale

open class TpgBookingView(context: Context, attributeSet: AttributeSet) : FrameLayout(context, attributeSet), TpgBookingViewProtocol {

    private var booking: TpgBooking? = null

    private var quotationView: TpgQuotationView? = null

    private var quotationRequestView: TpgQuotationRequestView? = null

    private var orderView: TpgOrderView? = null

    private var pickUpDispatchOrderView: TpgDispatchOrderView? = null

    private var dropOffDispatchOrderView: TpgDispatchOrderView? = null

    private var itemPhotoView: TpgItemPhotoView? = null

    private var tpgItemView: TpgItemView? = null

    private var vehicleTypeView: VehicleTypeView? = null

    private var slugTextView: TextView? = null

    private var createdAtTextView: TextView? = null

    private var completedAtTextView: TextView? = null

    private var transporterTextView: TextView? = null

    private var transporterPhoneButton: Button? = null

    private var pickUpOrDropOffAtTitleTextView: TextView? = null

    private var pickUpOrDropOffAtTextView: TextView? = null

    private var pickUpAtOrDropOffAtTextView: TextView? = null

    private var driverInfoTextView: TextView? = null

    private var quotationPriceTextView: TextView? = null

    private var quotationPriceTitleTextView: TextView? = null

    private var quotationRequestCreatedAtTextView: TextView? = null

    private var orderAmountTextView: TextView? = null

    private var pickUpOrDropOffAddressTitleTextView: TextView? = null

    private var pickUpOrDropOffAddressTextView: TextView? = null

    private var pickUpOrDropOffHighRiseTextView: TextView? = null

    private var pickUpOrDropOffDriverVehicleTitleTextView: TextView? = null

    private var pickUpOrDropOffDriverVehicleTextView: TextView? = null

    private var pickUpOrDropOffDriverTextView: TextView? = null

    private var pickUpOrDropOffVehicleTextView: TextView? = null

    private var pickupOrDropoffCodeTextView: TextView? = null

    private var pickUpOrDropOffDriverInfoTextView: TextView? = null

    private var instructionsTextView: TextView? = null

    private var transporterProfileView: TpgTransporterProfileView? = null

    private var qrCodeImageView: ImageView? = null

    private var shareButton: Button? = null

    private var senderOrRecipientTitleTextView: TextView? = null

    private var senderOrRecipientNameTextView: TextView? = null

    private var senderOrRecipientPhoneTextView: TextView? = null

    private var senderOrRecipientEmailTextView: TextView? = null

    private var driverVehicleTextView: TextView? = null

    private var driverInfoTitleTextView: TextView? = null

    private var statusTagCardView: MaterialCardView? = null

    private var statusTagTextView: TextView? = null

    private var bookingStatusTextView: TextView? = null

    private var bookingStatusDateTextView: TextView? = null

    private var bookingStatusDateTitleTextView: TextView? = null

    private var cancelledAtTextView: TextView? = null

    private var cancelledByTextView: TextView? = null

    private var cancellationReasonTextView: TextView? = null

    private var cancellationDetailLayout: ViewGroup? = null

    private var refundedAtTitleTextView: TextView? = null

    private var refundedAtTextView: TextView? = null

    private var adminNotesTitleTextView: TextView? = null

    private var adminNotesTextView: TextView? = null

    private var insuranceContainer: ViewGroup? = null

    private var insurancePremiumTextView: TextView? = null

    private var insuranceCoverageTextView: TextView? = null

    private var rateOrderButton: Button? = null

    private var ratingBar: RatingBar? = null

    /**
     * Called by the share button with the QR bitmap and the booking passed to the dispatch
     * overload. It is wired only when that overload produced a bitmap, and it is read at click
     * time, so it can be assigned after configure.
     */
    var shareSelectAction: ((Bitmap, TpgBooking) -> Unit)? = null

    //Initializer
    init {
        // The styled attributes come from the Firmament styleable. A missing viewLayout attribute
        // reads as 0, which skips inflation, so every lookup below finds nothing and all fields
        // stay null.
        val arr = context.theme.obtainStyledAttributes(attributeSet, R.styleable.Firmament, 0, 0)
        try {
            // Inflate Layout.
            arr.getResourceId(R.styleable.Firmament_viewLayout, 0).let {
                if (it != 0) { inflate(context, it, this) }
            }
        } finally {
            // Recycling in finally returns the TypedArray even when inflate throws.
            arr.recycle()
        }

        // Populate View Components, looked up by their resource id names
        fun <T : View> viewNamed(name: String): T? =
            findViewById(context.resources.getIdentifier(name, "id", context.packageName))

        // These lookups must run after inflation, because findViewById only searches children that
        // inflate attached to this view. The generic type comes from the field being assigned.
        quotationView = viewNamed("quotationView")
        quotationRequestView = viewNamed("quotationRequestView")
        orderView = viewNamed("orderView")
        pickUpDispatchOrderView = viewNamed("pickUpDispatchOrderView")
        dropOffDispatchOrderView = viewNamed("dropOffDispatchOrderView")
        itemPhotoView = viewNamed("itemPhotoView")
        tpgItemView = viewNamed("tpgItemView")
        vehicleTypeView = viewNamed("vehicleTypeView")
        slugTextView = viewNamed("slugTextView")
        createdAtTextView = viewNamed("createdAtTextView")
        completedAtTextView = viewNamed("completedAtTextView")
        transporterTextView = viewNamed("transporterTextView")
        transporterPhoneButton = viewNamed("transporterPhoneButton")
        pickUpOrDropOffAtTitleTextView = viewNamed("pickUpOrDropOffAtTitleTextView")
        pickUpOrDropOffAtTextView = viewNamed("pickUpOrDropOffAtTextView")
        pickUpAtOrDropOffAtTextView = viewNamed("pickUpAtOrDropOffAtTextView")
        driverInfoTextView = viewNamed("driverInfoTextView")
        quotationPriceTextView = viewNamed("quotationPriceTextView")
        quotationPriceTitleTextView = viewNamed("quotationPriceTitleTextView")
        quotationRequestCreatedAtTextView = viewNamed("quotationRequestCreatedAtTextView")
        orderAmountTextView = viewNamed("orderAmountTextView")
        pickUpOrDropOffAddressTitleTextView = viewNamed("pickUpOrDropOffAddressTitleTextView")
        pickUpOrDropOffAddressTextView = viewNamed("pickUpOrDropOffAddressTextView")
        pickUpOrDropOffHighRiseTextView = viewNamed("pickUpOrDropOffHighRiseTextView")
        pickUpOrDropOffDriverVehicleTitleTextView = viewNamed("pickUpOrDropOffDriverVehicleTitleTextView")
        pickUpOrDropOffDriverVehicleTextView = viewNamed("pickUpOrDropOffDriverVehicleTextView")
        pickUpOrDropOffDriverTextView = viewNamed("pickUpOrDropOffDriverTextView")
        pickUpOrDropOffVehicleTextView = viewNamed("pickUpOrDropOffVehicleTextView")
        pickupOrDropoffCodeTextView = viewNamed("pickupOrDropoffCodeTextView")
        pickUpOrDropOffDriverInfoTextView = viewNamed("pickUpOrDropOffDriverInfoTextView")
        instructionsTextView = viewNamed("instructionsTextView")
        transporterProfileView = viewNamed("transporterProfileView")
        qrCodeImageView = viewNamed("qrCodeImageView")
        shareButton = viewNamed("shareButton")
        senderOrRecipientTitleTextView = viewNamed("senderOrRecipientTitleTextView")
        senderOrRecipientNameTextView = viewNamed("senderOrRecipientNameTextView")
        senderOrRecipientPhoneTextView = viewNamed("senderOrRecipientPhoneTextView")
        senderOrRecipientEmailTextView = viewNamed("senderOrRecipientEmailTextView")
        driverVehicleTextView = viewNamed("driverVehicleTextView")
        driverInfoTitleTextView = viewNamed("driverInfoTitleTextView")
        statusTagCardView = viewNamed("statusTagCardView")
        statusTagTextView = viewNamed("statusTagTextView")
        bookingStatusTextView = viewNamed("bookingStatusTextView")
        bookingStatusDateTextView = viewNamed("bookingStatusDateTextView")
        bookingStatusDateTitleTextView = viewNamed("bookingStatusDateTitleTextView")
        cancelledAtTextView = viewNamed("cancelledAtTextView")
        cancelledByTextView = viewNamed("cancelledByTextView")
        cancellationReasonTextView = viewNamed("cancellationReasonTextView")
        cancellationDetailLayout = viewNamed("cancellationDetailLayout")
        refundedAtTitleTextView = viewNamed("refundedAtTitleTextView")
        refundedAtTextView = viewNamed("refundedAtTextView")
        adminNotesTitleTextView = viewNamed("adminNotesTitleTextView")
        adminNotesTextView = viewNamed("adminNotesTextView")
        insuranceContainer = viewNamed("insuranceContainer")
        insurancePremiumTextView = viewNamed("insurancePremiumTextView")
        insuranceCoverageTextView = viewNamed("insuranceCoverageTextView")
        rateOrderButton = viewNamed("rateOrderButton")
        ratingBar = viewNamed("ratingBar")
    }

    /**
     * Fills the view from a booking. Sub-views whose source reference is missing or unresolved are
     * not reset, so a reused view keeps what an earlier booking put there. The vehicle type and
     * the item photo are the exceptions, since both are reset. Status-specific parts run last, and
     * the rating section runs after them.
     */
    override fun configure(item: TpgBooking) {
        booking = item
        
        // Locale.ROOT keeps the upper-casing independent of the device language.
        slugTextView?.text = item.slug?.toUpperCase(Locale.ROOT)
        createdAtTextView?.text = item.createdAt.formatted()
        // A booking with no drop-off time sets the text to null, which clears any earlier value.
        completedAtTextView?.text = item.dispatchOrdersDropoffAt?.let { it.formatted() }
        // Each nested view is configured only when its reference resolves to an object.
        item.quotation?.actualObject?.let { quotationView?.configure(item = it) }
        item.quotationRequest?.actualObject?.let { quotationRequestView?.configure(item = it) }
        item.order?.actualObject?.let { orderView?.configure(item = it) }
        item.pickUpOrder?.let { pickUpDispatchOrderView?.configure(item = it) }
        item.deliveryOrder?.let { dropOffDispatchOrderView?.configure(item = it) }
        item.company?.actualObject?.let {
            transporterProfileView?.configure(item = it)
            transporterTextView?.text = it.name
            // The number is shown as "+" followed by its digits. The next line hides the button
            // when the number is null or blank.
            transporterPhoneButton?.text = "+${it.phoneNumber?.digitsOnly}"
            transporterPhoneButton?.isVisible = it.phoneNumber?.isNotBlank() ?: false
        }

        // Item & Item Photo.
        itemPhotoView?.resetView()
        // The item photo was reset just above, so a booking without photos does not keep showing
        // the previous booking's photo.
        item.quotationRequest?.actualObject?.let {
            // Inside this block, item refers to the quotation request's item, not the booking. The
            // photos are sorted by creation time ascending and the first is shown. Because
            // sortedBy puts null keys first, a photo with no date or an unresolved reference wins
            // over dated ones.
            it.item?.actualObject?.let { item ->
                tpgItemView?.configure(item)
                // Set item photo.
                item.photos?.sortedBy { it.actualObject?.createdAt }?.firstOrNull()?.let { itemPhotoReference ->
                    itemPhotoView?.configure(itemPhotoReference, true)
                }
            }
        }

        quotationPriceTextView?.text = item.quotation?.actualObject?.displayPrice
        // Without an order, the amount is the quoted price plus the insurance premium, and a
        // missing part counts as 0. For example, 15000 plus 500 cents gives 15500 cents, formatted
        // with currency "RM". With an order, its total is shown, or "..." when the order is
        // unresolved or has no total.
        orderAmountTextView?.text =
           if (item.order == null) {
                ((item.quotation?.actualObject?.priceInCents ?: 0) + (item.quotationRequest?.actualObject?.insurancePremiumCents ?: 0)).priceDisplay(
                    currency = "RM"
                )
            } else {
                item.order?.actualObject?.totalPriceCents?.let {
                    it.priceDisplay("RM")
                } ?: "..."
            }
        // Unlike the other sub-views, the vehicle type view is reset when the quotation has no
        // vehicle type.
        item.quotation?.actualObject?.vehicleType?.let {
            vehicleTypeView?.configure(item = it)
        } ?: vehicleTypeView?.resetView()
        item.quotationRequest?.actualObject?.let {
            // The request date uses the "d MMM yyyy" pattern rather than the default format used
            // elsewhere.
            quotationRequestCreatedAtTextView?.text = it.createdAt.formatted("d MMM yyyy")
            // Premium and coverage each fall back to "N/A", but the container is hidden unless
            // both values exist. For example, a premium of 500 with no coverage hides the whole
            // block.
            insurancePremiumTextView?.text = it.insurancePremiumCents?.let { cents -> cents.priceDisplay(currency = "RM") } ?: "N/A"
            insuranceCoverageTextView?.text = "Coverage Value: ${it.insuranceCoverageCents?.let { cents -> cents.priceDisplay(currency = "RM") } ?: "N/A"}"
            insuranceContainer?.isGone = it.insurancePremiumCents == null || it.insuranceCoverageCents == null
        }
        // The admin notes text and its title are shown or hidden together.
        item.adminNotes?.let {
            adminNotesTextView?.text = it
            adminNotesTextView?.isVisible = true
            adminNotesTitleTextView?.isVisible = true
        } ?: kotlin.run {
            adminNotesTextView?.isVisible = false
            adminNotesTitleTextView?.isVisible = false
        }
        val status = item.bookingStatus
        // The enum name is lower-cased and then capitalised. For example, CANCELLED gives "Order
        // Cancelled" here and "Cancelled On" for the date title.
        bookingStatusTextView?.text = "Order ${status?.name?.lowercase()?.capitalize()}"
        bookingStatusDateTitleTextView?.text = status?.name?.lowercase()?.capitalize() + " On"
        // Statuses not listed here change nothing in this block.
        when (status) {
            // The three conditions cover every combination of the two flags. If pickup is not
            // done, the pickup view is shown, whatever the drop-off flag says. If pickup is done
            // but drop-off is not, the drop-off view is shown. If both are done, the quoted price
            // is shown instead.
            TpgBooking.BookingStatus.CONFIRMED -> {
                when {
                    !item.dispatchOrdersPickupCompleted -> configure(booking = item, DispatchType.Pickup)
                    item.dispatchOrdersPickupCompleted && !item.dispatchOrdersDropoffCompleted -> configure(booking = item, DispatchType.Dropoff)
                    item.dispatchOrdersDropoffCompleted -> {
                        quotationPriceTitleTextView?.isVisible = true
                        quotationPriceTextView?.isVisible = true
                    }
                }
                cancellationDetailLayout?.isGone = true
            }
            // Completed bookings get a tag in the DROPOFF colour. The status date and the driver
            // line both show completionDate, and the planned date line is hidden.
            TpgBooking.BookingStatus.COMPLETED -> {
                statusTagCardView?.setStrokeColor(appColor(AppTheme.Color.DROPOFF))
                statusTagTextView?.setTextColor(appColor(AppTheme.Color.DROPOFF))
                statusTagTextView?.text = status.name.lowercase().capitalize()
                statusTagCardView?.isVisible = true
                bookingStatusDateTextView?.text = item.completionDate?.let { it.formatted() }
                pickUpOrDropOffDriverInfoTextView?.text = item.completionDate?.let { it.formatted() }
                driverInfoTitleTextView?.text = status.name.lowercase().capitalize() + " On"
                pickUpAtOrDropOffAtTextView?.isGone = true
                cancellationDetailLayout?.isGone = true
            }
            TpgBooking.BookingStatus.CANCELLED -> {
                // The canceller counts as "Transporter" only when its objectType equals the
                // TpgTransporterProfile simple class name. Any other type, including a missing or
                // unresolved canceller, shows "Customer".
                val cancelledBy = item.cancelledBy?.actualObject
                val cancelledByType = cancelledBy?.objectType
                cancelledByTextView?.text = if (cancelledByType == TpgTransporterProfile::class.simpleName)"Transporter" else "Customer"
                cancellationReasonTextView?.text = item.cancellationReason
                cancelledAtTextView?.text = item.cancelledAt?.let { it.formatted() }
                bookingStatusDateTextView?.text = item.cancelledAt?.let { it.formatted() }
                cancellationDetailLayout?.isVisible = true
                statusTagCardView?.isVisible = true
                quotationPriceTitleTextView?.isVisible = true
                quotationPriceTextView?.isVisible = true
                pickUpAtOrDropOffAtTextView?.isGone = true
                val refundedAt = item.refundedAt
                // A refund overrides the tag, showing "Refunded" in the SECONDARY colour and
                // moving the refund date onto the driver line. Without a refund, the refund fields
                // are hidden and the tag shows the status in the ALERT colour.
                if (refundedAt != null) {
                    refundedAtTextView?.text = refundedAt.formatted()
                    refundedAtTitleTextView?.isVisible = true
                    refundedAtTextView?.isVisible = true
                    statusTagTextView?.text = "Refunded"
                    statusTagCardView?.setStrokeColor(appColor(AppTheme.Color.SECONDARY))
                    statusTagTextView?.setTextColor(appColor(AppTheme.Color.SECONDARY))
                    pickUpOrDropOffDriverInfoTextView?.text = refundedAt.formatted()
                    driverInfoTitleTextView?.text = "Refunded On"
                } else {
                    refundedAtTitleTextView?.isGone = true
                    refundedAtTextView?.isGone = true
                    statusTagCardView?.setStrokeColor(appColor(AppTheme.Color.ALERT))
                    statusTagTextView?.setTextColor(appColor(AppTheme.Color.ALERT))
                    statusTagTextView?.text = status.name.lowercase().capitalize()
                    driverInfoTitleTextView?.text = status.name.lowercase().capitalize() + " On"
                    pickUpOrDropOffDriverInfoTextView?.text = item.cancelledAt?.let { it.formatted() }
                }
            }
            else -> {}
        }

        // The rating section appears only for statuses that endedStatuses returns. An existing
        // rating hides the rate button and shows its overall score in the bar, with 0 stars when
        // the rating is unresolved. Without a rating, the underlined rate button is shown instead.
        if (TpgBooking.BookingStatus.endedStatuses().contains(item.bookingStatus)) {
            item.rating?.let {
                rateOrderButton?.isGone = true
                ratingBar?.isVisible = true
                ratingBar?.rating = it.actualObject?.overall?.toFloat() ?: 0F
            } ?: kotlin.run {
                rateOrderButton?.isVisible = true
                rateOrderButton?.paintFlags = Paint.UNDERLINE_TEXT_FLAG
                ratingBar?.isGone = true
            }
        } else {
            // For a booking that has not ended, the button and the bar are both hidden.
            rateOrderButton?.isGone = true
            ratingBar?.isGone = true
        }
    }

    /**
     * Fills the pickup or drop-off half of the view for one dispatch leg. configure(item) calls it
     * for CONFIRMED bookings, but it is public and can be called on its own. The leg-specific
     * values are first collected into locals, then written to the views in one pass.
     */
    public fun configure(booking: TpgBooking, dispatchType: DispatchType) {
        // configure transporter
        booking.company?.actualObject?.let {
            transporterProfileView?.configure(item = it)
        }

        // Colors
        val informationTextColor = appColor(AppTheme.Color.PRIMARY)
        // PRIMARY marks known information, TERTIARY marks values still to be assigned, and ALERT
        // marks a late leg.
        val requirementTextColor = appColor(AppTheme.Color.TERTIARY)
        val alertTextColor = appColor(AppTheme.Color.ALERT)

        // Content
        var informationTitle: String
        // informationTitle and informationDate have no initial value. Both branches below assign
        // them and every other type returns, so the compiler sees them as definitely assigned.
        var informationDate: String
        var address: Address? = null
        var senderOrRecipientTitle: String
        var senderOrRecipientName: String? = null
        var senderOrRecipientPhone: String? = null
        var senderOrRecipientEmail: String? = null
        var qrCodeBitmap: Bitmap? = null
        var date: Date? = null
        var isPickUpOrDropOffLate = false
        var driver: TpgDriverProfile? = null
        var vehicle: Vehicle? = null
        var dispatchOrder: TpgDispatchOrder? = null

        // These three resets undo what the COMPLETED and CANCELLED branches of configure(item)
        // set, which matters when the view is reused.
        driverInfoTitleTextView?.text = "Driver Info"
        pickUpAtOrDropOffAtTextView?.isVisible = true
        statusTagCardView?.isVisible = false

        // Configure views based on the dispatch type
        when (dispatchType) {
            // Pickup and drop-off mirror each other. Any other dispatch type returns right after
            // the resets above, leaving the rest of the view untouched.
            DispatchType.Pickup -> {
                // The QR bitmap is built only when the image view exists, and apply passes the
                // possibly-null encoded image through to qrCodeBitmap. A null image clears the
                // view. A missing pickup code is passed to QRCode as an empty string.
                qrCodeBitmap = qrCodeImageView?.let {
                    QRCode(context, booking.pickupCode ?: "").getEncodedImage().apply {
                        if (this != null) it.setImageBitmap(this) else it.setImageResource(0)
                    }
                }
                pickupOrDropoffCodeTextView?.text = "Code: ${booking.pickupCode}"
                instructionsTextView?.text = "Please show this QR code to driver during pick up"
                informationTitle = "Pick Up Date: "
                address = booking.quotationRequest?.actualObject?.fromAddress?.actualObject
                pickUpOrDropOffAddressTitleTextView?.text = "Origin"
                // trimIndent removes the shared indentation and the blank first and last lines,
                // leaving the address title and street address on two lines.
                pickUpOrDropOffAddressTextView?.text = """
                    ${address?.title}
                    ${address?.streetAddress}
                    """.trimIndent()
                // The high-rise label shows only for ApartmentCondoFlat; a missing address hides
                // it.
                pickUpOrDropOffHighRiseTextView?.isGone = address?.buildingType != Address.BuildingType.ApartmentCondoFlat
                senderOrRecipientTitle = "Sender's Information"
                senderOrRecipientName = booking.quotationRequest?.actualObject?.senderName
                // A null or blank sender phone shows "N/A", and any other value gets a "+" prefix.
                // A null or empty email also shows "N/A".
                senderOrRecipientPhone = booking.quotationRequest?.actualObject?.senderPhone?.let { if (it.isNullOrBlank()) "N/A" else "+$it" } ?: "N/A"
                senderOrRecipientEmail = booking.quotationRequest?.actualObject?.senderEmail?.let { it.ifEmpty { "N/A" } } ?: "N/A"
                pickUpOrDropOffAtTitleTextView?.text = "Pick Up Date"
                pickUpOrDropOffDriverVehicleTitleTextView?.text = "Pick Up Driver & Vehicle"
                informationDate = booking.pickUpOrder?.pickupAt?.let { it.formatted() } ?: "To be assigned"
                date = booking.pickUpOrder?.pickupAt
                dispatchOrder = booking.pickUpOrder
                // The elvis operator binds tighter than &&. A leg is late when its pickup time
                // falls before the start of today and its dispatch is not Completed. For example,
                // a pickup set for yesterday afternoon is late. One set for earlier today is not
                // late, nor is one with no time.
                isPickUpOrDropOffLate = booking.pickUpOrder?.pickupAt?.before(Date().startOfDay()) ?: false && booking.pickUpOrder?.dispatchStatus != TpgDispatchOrder.DispatchStatus.Completed
            }
            DispatchType.Dropoff -> {
                qrCodeBitmap = qrCodeImageView?.let {
                    QRCode(context, booking.dropoffCode ?: "").getEncodedImage().apply {
                        if (this != null) it.setImageBitmap(this) else it.setImageResource(0)
                    }
                }
                pickupOrDropoffCodeTextView?.text = "Code: ${booking.dropoffCode}"
                instructionsTextView?.text = "Please show this QR code to driver during drop off"
                informationTitle = "Drop Off Date: "
                address = booking.quotationRequest?.actualObject?.toAddress?.actualObject
                pickUpOrDropOffAddressTitleTextView?.text = "Destination"
                pickUpOrDropOffAddressTextView?.text = """
                    ${address?.title}
                    ${address?.streetAddress}
                    """.trimIndent()
                pickUpOrDropOffHighRiseTextView?.isGone = address?.buildingType != Address.BuildingType.ApartmentCondoFlat
                senderOrRecipientTitle = "Recipient's Information"
                senderOrRecipientName = booking.quotationRequest?.actualObject?.recipientName
                // Here only an empty phone string gives "N/A"; a whitespace-only number is kept
                // with a "+" prefix.
                senderOrRecipientPhone = booking.quotationRequest?.actualObject?.recipientPhone?.let { if (it.isEmpty()) "N/A" else "+$it" } ?: "N/A"
                senderOrRecipientEmail = booking.quotationRequest?.actualObject?.recipientEmail?.let { it.ifEmpty { "N/A" } } ?: "N/A"
                pickUpOrDropOffAtTitleTextView?.text = "Drop Off Date"
                pickUpOrDropOffDriverVehicleTitleTextView?.text = "Drop Off Driver & Vehicle"
                informationDate = booking.deliveryOrder?.dropoffAt?.let { it.formatted() } ?: "To be assigned"
                date = booking.deliveryOrder?.dropoffAt
                dispatchOrder = booking.deliveryOrder
                // This follows the same lateness rule as pickup, applied to the delivery order's
                // drop-off time.
                isPickUpOrDropOffLate = booking.deliveryOrder?.dropoffAt?.before(Date().startOfDay()) ?: false && booking.deliveryOrder?.dispatchStatus != TpgDispatchOrder.DispatchStatus.Completed
            }
            else -> return
        }

        // Information
        val informationText = SpannableString(informationTitle + informationDate)

        // Format Text Color.
        val informationTextStartIndex = informationText.indexOf(informationTitle)
        // The title starts at index 0, and the date follows right after it. For example, "Pick Up
        // Date: " is 14 characters long, so the date span starts at 14.
        val informationDateStartIndex = informationText.indexOf(informationDate)

        // Color of the desired character.
        val informationColor = if (isPickUpOrDropOffLate) alertTextColor else if (date != null) informationTextColor else requirementTextColor
        // The date colour follows a fixed precedence: late gives ALERT, then a known date gives
        // PRIMARY, otherwise the date is unassigned and gets TERTIARY.
        informationText.setSpan(TextAppearanceSpan(context, R.style.Subhead), informationTextStartIndex, informationTextStartIndex + informationTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        informationText.setSpan(TextAppearanceSpan(context, R.style.Callout), informationDateStartIndex, informationDateStartIndex + informationDate.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The title part is always styled Subhead in the SECONDARY colour, whatever the state.
        informationText.setSpan(ForegroundColorSpan(appColor(AppTheme.Color.SECONDARY)), informationTextStartIndex, informationTextStartIndex + informationTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        informationText.setSpan(ForegroundColorSpan(informationColor), informationDateStartIndex, informationDateStartIndex + informationDate.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        pickUpAtOrDropOffAtTextView?.text = informationText

        // Driver and Vehicle
        dispatchOrder?.also {
            // Color
            if (isPickUpOrDropOffLate) {
                // Only the non-late branch resets the vehicle text colour.
                pickUpOrDropOffAtTextView?.setTextColor(alertTextColor)
                pickUpOrDropOffDriverInfoTextView?.setTextColor(alertTextColor)
            } else {
                pickUpOrDropOffAtTextView?.setTextColor(informationTextColor)
                pickUpOrDropOffDriverInfoTextView?.setTextColor(informationTextColor)
                pickUpOrDropOffVehicleTextView?.setTextColor(informationTextColor)
            }

            driver = it.driver?.actualObject
            vehicle = it.vehicle?.actualObject
            // The combined line needs both a driver and a vehicle; otherwise it shows "To be
            // assigned". joinToString separates the name and the vehicle number with ", ". driver
            // and vehicle are local vars, so the calls still use safe access.
            if (driver != null && vehicle != null) {
                pickUpOrDropOffDriverVehicleTextView?.text = listOf(driver?.name, vehicle?.vehicleNumber).joinToString()
                pickUpOrDropOffDriverInfoTextView?.text = listOf(driver?.name, vehicle?.vehicleNumber).joinToString()
                pickUpOrDropOffDriverInfoTextView?.setTextColor(informationTextColor)
            } else {
                pickUpOrDropOffDriverVehicleTextView?.text = "To be assigned"
                pickUpOrDropOffDriverInfoTextView?.text = "To be assigned"
                pickUpOrDropOffDriverInfoTextView?.setTextColor(requirementTextColor)
            }
            // This line shows the raw leg date rather than the styled title and date text built
            // above.
            pickUpOrDropOffAtTextView?.text = date?.let { it.formatted() } ?: "To be assigned"
            pickUpOrDropOffVehicleTextView?.text = it.vehicle?.actualObject?.vehicleNumber ?: "To be assigned"
            pickUpOrDropOffVehicleTextView?.isVisible = true
            pickUpOrDropOffDriverTextView?.text = it.driver?.actualObject?.name ?: "To be assigned"
            // The driver name turns TERTIARY when no driver name is resolved.
            pickUpOrDropOffDriverTextView?.setTextColor(if (it.driver?.actualObject?.name == null) requirementTextColor else informationTextColor)
        } ?: kotlin.run {
            // No dispatch order
            if (booking.bookingStatus == TpgBooking.BookingStatus.CANCELLED) {
                // Reached only when the leg has no dispatch order. A cancelled booking says so on
                // every line, while any other status shows "To be assigned" in TERTIARY. Both
                // cases hide the vehicle line.
                pickUpOrDropOffAtTextView?.text = "Booking was cancelled"
                pickUpOrDropOffDriverInfoTextView?.text = "Booking was cancelled"
                pickUpOrDropOffDriverVehicleTextView?.text = "Booking was cancelled"
                pickUpOrDropOffDriverTextView?.text = "Booking was cancelled"
                pickUpOrDropOffDriverTextView?.setTextColor(requirementTextColor)
                pickUpOrDropOffVehicleTextView?.isGone = true
            } else {
                // The date, driver, combined and driver-info lines each get the placeholder and
                // the TERTIARY colour.
                pickUpOrDropOffAtTextView?.text = "To be assigned"
                pickUpOrDropOffAtTextView?.setTextColor(requirementTextColor)
                pickUpOrDropOffDriverTextView?.text = "To be assigned"
                pickUpOrDropOffDriverTextView?.setTextColor(requirementTextColor)
                pickUpOrDropOffDriverVehicleTextView?.text = "To be assigned"
                pickUpOrDropOffDriverVehicleTextView?.setTextColor(requirementTextColor)
                pickUpOrDropOffDriverInfoTextView?.text = "To be assigned"
                pickUpOrDropOffDriverInfoTextView?.setTextColor(requirementTextColor)
                pickUpOrDropOffVehicleTextView?.isGone = true
            }
        }

        // Customer Info
        senderOrRecipientTitleTextView?.text = senderOrRecipientTitle
        // These fields take the sender values for pickup and the recipient values for drop-off, as
        // collected above.
        senderOrRecipientNameTextView?.text = senderOrRecipientName
        senderOrRecipientPhoneTextView?.text = senderOrRecipientPhone
        senderOrRecipientEmailTextView?.text = senderOrRecipientEmail

        // Share QR Code
        shareButton?.setOnClickListener(null)
        // The listener was cleared just above, so without a bitmap the button does nothing rather
        // than sharing an earlier booking's code.
        qrCodeBitmap?.let { bitmap ->
            shareButton?.setOnClickListener { shareSelectAction?.invoke(bitmap, booking) }
        }
    }

    /**
     * Runs the full configure(item) first, then configures the quotation request view again with a
     * callback for taps on item photos. The callback is set only when the quotation request
     * resolves.
     */
    public fun configure(item: TpgBooking, itemPhotoSelectAction: (TpgItemPhoto) -> Unit) {
        configure(item)
        item.quotationRequest?.actualObject?.let {
            quotationRequestView?.configure(item = it, itemPhotoSelectAction = itemPhotoSelectAction)
        }
    }
}

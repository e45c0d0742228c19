/*
 * A FrameLayout that inflates the layout named by its Firmament viewLayout attribute, finds its
 * child views by resource name, and fills them from a dispatch order or a booking. The booking
 * entry point looks for the booking's first dispatch order of the requested type. If it finds one,
 * it hands it to configure(item), which sets the shared fields and then runs the type-specific
 * pass configure(item, dispatchType). If it finds none, it runs that pass with a null order and
 * then writes the cancellation text over it. Every child reference is nullable and every write
 * goes through a safe call, so a layout may leave out any of these views.
 */
package com.melvonix.tpg.common.android.view.tpgdispatchorder

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.melvonix.firmament.domain.startOfDay
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.AppTheme
import com.melvonix.tpg.common.android.view.appColor
import com.melvonix.tpg.common.android.view.setPhotoFile
import com.melvonix.tpg.common.android.view.tpgtransporterprofile.TpgTransporterProfileView
import com.melvonix.tpg.domain.formatted
import com.melvonix.tpg.domain.logistics.TpgBooking
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder
import com.melvonix.tpg.domain.logistics.displayString
import com.melvonix.tpg.domain.profiles.tpgTransporterProfile
import java.util.Date

/**
 * The attribute set is required because init reads the layout resource from it through
 * obtainStyledAttributes.
 */
class TpgDispatchOrderView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet
) : FrameLayout(context, attributeSet), TpgDispatchOrderViewProtocol {

    /**
     * Filled from the driver's company profile, and only when both the driver and its company
     * resolve to objects.
     */
    private var transporterProfileView: TpgTransporterProfileView? = null

    /**
     * Views for the order's own fields, set directly in configure(item). Each one stays null when
     * the inflated layout has no view under the matching id name.
     */
    private var additionalInfoTextView: TextView? = null
    private var dispatchStatusTextView: TextView? = null
    private var dispatchTypeTextView: TextView? = null
    private var driverRemarksTextView: TextView? = null
    private var dropoffCodeTextView: TextView? = null
    private var fromUnitNumberTextView: TextView? = null
    private var pickupCodeTextView: TextView? = null
    private var titleTextView: TextView? = null
    private var toUnitNumberTextView: TextView? = null
    private var createdAtTextView: TextView? = null
    private var modifiedAtTextView: TextView? = null

    /**
     * Confirmation photo views. Each is either loaded from the order's photo or cleared to no
     * image.
     */
    private var dropoffConfirmationPhotoImageView: ImageView? = null
    private var pickupConfirmationPhotoImageView: ImageView? = null
    /**
     * Views for the single pick-up or drop-off side chosen by dispatchType. The sender fields are
     * used for pick-up and the recipient fields for drop-off.
     */
    private var instructionsTextView: TextView? = null
    private var pickupOrDropoffCodeTextView: TextView? = null
    private var senderOrRecipientNameTextView: TextView? = null
    private var senderOrRecipientEmailTextView: TextView? = null
    private var senderOrRecipientPhoneNumberTextView: TextView? = null

    /**
     * Address, date and driver views. The date and driver title labels are rewritten for each
     * dispatch type.
     */
    private var fromAddressTextView: TextView? = null
    private var toAddressTextView: TextView? = null
    private var pickUpOrDropOffAddressTitleTextView: TextView? = null
    private var pickupAtTextView: TextView? = null
    private var dropoffAtTextView: TextView? = null
    private var pickupOrDropoffAtTitleTextView: TextView? = null
    private var pickupOrDropoffAtTextView: TextView? = null
    private var pickUpOrDropOffAddressTextView: TextView? = null
    private var driverTextView: TextView? = null
    private var vehicleTextView: TextView? = null
    private var driverAndVehicleTextView: TextView? = null
    private var driverAndVehicleTitleTextView: TextView? = null
    /**
     * Shown exactly when the order has no driver, which is the opposite of driverLayout.
     */
    private var toBeAssignTextView: TextView? = null
    private var driverLayout: ViewGroup? = null

    init {
        // Reads the Firmament styleable from the given attributes, with no default style attribute
        // or resource.
        val typedArray = context.theme.obtainStyledAttributes(
            attributeSet, R.styleable.Firmament, 0, 0
        )

        try {
            // A resource id of 0 means the attribute is absent. In that case nothing is inflated,
            // and every lookup below finds no view.
            val viewLayout = typedArray.getResourceId(R.styleable.Firmament_viewLayout, 0)
            if (viewLayout != 0) {
                // Inflating with this view as the root attaches the children here, so the
                // findViewById calls below can reach them.
                inflate(context, viewLayout, this)
            }
        } finally {
            // Recycling in finally returns the typed array even if inflation throws.
            typedArray.recycle()
        }

        // Ids are resolved by name at runtime in the app's package. This lets any layout that uses
        // these id names drive the view. When a name has no id resource, getIdentifier returns 0,
        // no view matches, and the field stays null.
        transporterProfileView = findViewById(context.resources.getIdentifier("transporterProfileView", "id", context.packageName))

        additionalInfoTextView = findViewById(context.resources.getIdentifier("additionalInfoTextView", "id", context.packageName))
        dispatchStatusTextView = findViewById(context.resources.getIdentifier("dispatchStatusTextView", "id", context.packageName))
        dispatchTypeTextView = findViewById(context.resources.getIdentifier("dispatchTypeTextView", "id", context.packageName))
        driverRemarksTextView = findViewById(context.resources.getIdentifier("driverRemarksTextView", "id", context.packageName))
        dropoffCodeTextView = findViewById(context.resources.getIdentifier("dropoffCodeTextView", "id", context.packageName))
        fromUnitNumberTextView = findViewById(context.resources.getIdentifier("fromUnitNumberTextView", "id", context.packageName))
        pickupCodeTextView = findViewById(context.resources.getIdentifier("pickupCodeTextView", "id", context.packageName))
        titleTextView = findViewById(context.resources.getIdentifier("titleTextView", "id", context.packageName))
        toUnitNumberTextView = findViewById(context.resources.getIdentifier("toUnitNumberTextView", "id", context.packageName))
        createdAtTextView = findViewById(context.resources.getIdentifier("createdAtTextView", "id", context.packageName))
        modifiedAtTextView = findViewById(context.resources.getIdentifier("modifiedAtTextView", "id", context.packageName))

        dropoffConfirmationPhotoImageView = findViewById(context.resources.getIdentifier("dropoffConfirmationPhotoImageView", "id", context.packageName))
        pickupConfirmationPhotoImageView = findViewById(context.resources.getIdentifier("pickupConfirmationPhotoImageView", "id", context.packageName))

        // addresses
        fromAddressTextView = findViewById(context.resources.getIdentifier("fromAddressTextView", "id", context.packageName))
        toAddressTextView = findViewById(context.resources.getIdentifier("toAddressTextView", "id", context.packageName))

        pickUpOrDropOffAddressTitleTextView = findViewById(context.resources.getIdentifier("pickUpOrDropOffAddressTitleTextView", "id", context.packageName))
        pickupAtTextView = findViewById(context.resources.getIdentifier("pickupAtTextView", "id", context.packageName))
        dropoffAtTextView = findViewById(context.resources.getIdentifier("dropoffAtTextView", "id", context.packageName))
        pickupOrDropoffAtTitleTextView = findViewById(context.resources.getIdentifier("pickupOrDropoffAtTitleTextView", "id", context.packageName))
        pickupOrDropoffAtTextView = findViewById(context.resources.getIdentifier("pickupOrDropoffAtTextView", "id", context.packageName))
        pickUpOrDropOffAddressTextView = findViewById(context.resources.getIdentifier("pickUpOrDropOffAddressTextView", "id", context.packageName))

        driverTextView = findViewById(context.resources.getIdentifier("driverTextView", "id", context.packageName))
        vehicleTextView = findViewById(context.resources.getIdentifier("vehicleTextView", "id", context.packageName))
        driverAndVehicleTextView = findViewById(context.resources.getIdentifier("driverAndVehicleTextView", "id", context.packageName))
        driverAndVehicleTitleTextView = findViewById(context.resources.getIdentifier("driverAndVehicleTitleTextView", "id", context.packageName))

        instructionsTextView = findViewById(context.resources.getIdentifier("instructionsTextView", "id", context.packageName))
        pickupOrDropoffCodeTextView = findViewById(context.resources.getIdentifier("pickupOrDropoffCodeTextView", "id", context.packageName))
        senderOrRecipientNameTextView = findViewById(context.resources.getIdentifier("senderOrRecipientNameTextView", "id", context.packageName))
        senderOrRecipientEmailTextView = findViewById(context.resources.getIdentifier("senderOrRecipientEmailTextView", "id", context.packageName))
        senderOrRecipientPhoneNumberTextView = findViewById(context.resources.getIdentifier("senderOrRecipientPhoneNumberTextView", "id", context.packageName))

        toBeAssignTextView = findViewById(context.resources.getIdentifier("toBeAssignTextView", "id", context.packageName))
        driverLayout = findViewById(context.resources.getIdentifier("driverLayout", "id", context.packageName))
    }

    override fun configure(item: TpgDispatchOrder) {
        // If the driver or company does not resolve, the profile view is not touched.
        item.driver?.actualObject?.company?.actualObject?.let { transporterProfileView?.configure(it) }

        // driverLayout and toBeAssignTextView test the same condition, so exactly one of them is
        // visible whenever both exist.
        driverLayout?.visibility = if (item.driver == null) View.GONE else View.VISIBLE

        additionalInfoTextView?.text = item.additionalInfo
        dispatchStatusTextView?.text = item.dispatchStatus.toString()
        driverRemarksTextView?.text = item.driverRemarks
        dropoffCodeTextView?.text = item.dropoffCode
        fromUnitNumberTextView?.text = item.fromUnitNumber
        pickupCodeTextView?.text = item.pickupCode
        titleTextView?.text = item.title
        toUnitNumberTextView?.text = item.toUnitNumber
        // createdAt is formatted unconditionally. modifiedAt may be null, which sets null text and
        // clears the view.
        createdAtTextView?.text = item.createdAt.formatted()
        modifiedAtTextView?.text = item.modifiedAt?.formatted()

        val dropoffConfirmationPhoto = item.dropoffConfirmationPhoto
        val dropoffConfirmationPhotoImageView = this.dropoffConfirmationPhotoImageView

        // A photo is loaded only when both the photo and its view exist. Otherwise image resource
        // 0 clears the view, so a reused view does not keep the previous order's photo.
        if (dropoffConfirmationPhoto != null && dropoffConfirmationPhotoImageView != null) {
            dropoffConfirmationPhotoImageView.setPhotoFile(context, dropoffConfirmationPhoto)
        } else {
            dropoffConfirmationPhotoImageView?.setImageResource(0)
        }

        val pickupConfirmationPhoto = item.pickupConfirmationPhoto
        val pickupConfirmationPhotoImageView = this.pickupConfirmationPhotoImageView

        if (pickupConfirmationPhoto != null && pickupConfirmationPhotoImageView != null) {
            pickupConfirmationPhotoImageView.setPhotoFile(context, pickupConfirmationPhoto)
        } else {
            pickupConfirmationPhotoImageView?.setImageResource(0)
        }

        // Falls back in a fixed order: the order's own address, then the address on the booking's
        // quotation request, then "-". For example, an order with no fromAddress whose booking
        // quotation has one shows the quotation's address.
        fromAddressTextView?.text = item.fromAddress?.actualObject?.displayString ?: item.booking?.actualObject?.quotationRequest?.actualObject?.fromAddress?.actualObject?.displayString ?: "-"
        toAddressTextView?.text = item.toAddress?.actualObject?.displayString ?: item.booking?.actualObject?.quotationRequest?.actualObject?.toAddress?.actualObject?.displayString ?: "-"

        toBeAssignTextView?.visibility = if (item.driver == null) View.VISIBLE else View.GONE

        driverTextView?.text = item.driver?.actualObject?.name ?: "-"
        vehicleTextView?.text = item.vehicle?.actualObject?.vehicleNumber ?: "-"

        // The type-specific pass runs only when dispatchType is set. Otherwise the type-dependent
        // views keep whatever they showed before.
        item.dispatchType?.let {
            configure(item, it)
        }
    }

    /**
     * Accepts a null item so the booking path can show placeholders when no order of the requested
     * type exists. Every read of item is null-safe.
     */
    fun configure(item: TpgDispatchOrder?, dispatchType: TpgDispatchOrder.DispatchType) {
        val vehicle = item?.vehicle?.actualObject

        // An assignment counts as made once a vehicle resolves. joinToString then joins the driver
        // name and vehicle number with ", ", for example "name, number", in the primary colour.
        if (item != null && vehicle != null) {
            driverAndVehicleTextView?.let {
                it.text = listOf(item.driver?.actualObject?.name, vehicle.vehicleNumber).joinToString()
                it.setTextColor(appColor(AppTheme.Color.PRIMARY))
            }
        } else {
            driverAndVehicleTextView?.let {
                it.text = "To be assigned"
                it.setTextColor(appColor(AppTheme.Color.ALERT))
            }
        }

        // The profile serves only as a gate: the overdue colouring below runs only when the
        // current user has a transporter profile.
        val currentUserProfile = OMUniverse.shared().currentUser?.user?.tpgTransporterProfile
        // Captured once, so both the pick-up and drop-off checks compare against the same start of
        // day.
        val currentDate = Date()

        when (dispatchType) {
            TpgDispatchOrder.DispatchType.PickupAndDropoff -> {
                // Clearing both the text and the background hides the type badge for the combined
                // trip.
                dispatchTypeTextView?.text = ""
                dispatchTypeTextView?.background = null

                driverAndVehicleTitleTextView?.text = "Pick Up/Drop Off Driver & Vehicle"
                pickUpOrDropOffAddressTitleTextView?.text = "Origin/Destination"

                pickupOrDropoffAtTitleTextView?.text = "Pick Up/Drop Off Date"
                // Like the job date, the combined trip is dated by its drop-off.
                pickupOrDropoffAtTextView?.text = item?.dropoffAt?.formatted() ?: "To be assigned"
                // Unlike the single-sided types, this branch does not apply the overdue check, so
                // colour depends only on whether a drop-off date exists.
                pickupOrDropoffAtTextView?.setTextColor(appColor(if (item?.dropoffAt == null) AppTheme.Color.ALERT else AppTheme.Color.PRIMARY))
            }
            TpgDispatchOrder.DispatchType.Pickup -> {
                dispatchTypeTextView?.text = "Pick Up"
                // The badge colour comes from a fixed colour resource, while the date colours come
                // from the app theme through appColor.
                dispatchTypeTextView?.setTextColor(ContextCompat.getColor(context, R.color.colorPickup))
                dispatchTypeTextView?.setBackgroundResource(R.drawable.bg_dispatch_type_pickup)

                pickUpOrDropOffAddressTitleTextView?.text = "Origin"

                driverAndVehicleTitleTextView?.text = "Pick Up Driver & Vehicle"

                pickupOrDropoffAtTitleTextView?.text = "Pick Up Date"
                // A missing date shows "To be assigned" in the alert colour. The overdue check
                // below may then change the colour of a date that is present.
                pickupOrDropoffAtTextView?.text = item?.pickupAt?.formatted() ?: "To be assigned"
                pickupOrDropoffAtTextView?.setTextColor(appColor(if (item?.pickupAt == null) AppTheme.Color.ALERT else AppTheme.Color.PRIMARY))

                pickupAtTextView?.text = item?.pickupAt?.formatted() ?: "To be assigned"
                pickupAtTextView?.setTextColor(appColor(if (item?.pickupAt == null) AppTheme.Color.ALERT else AppTheme.Color.PRIMARY))

                // Overdue rule: a pick-up date before the start of today turns red unless the
                // booking reports its pick-ups complete. For example, a pick-up dated yesterday
                // with the flag false shows ALERT, and with the flag true shows PRIMARY. A missing
                // booking counts as not complete.
                val pickupDate = item?.pickupAt
                if (currentUserProfile != null && pickupDate != null) {
                    val bookingPickupNoneOrCompleted = item?.booking?.actualObject?.dispatchOrdersPickupCompleted ?: false
                    when {
                        (!bookingPickupNoneOrCompleted && pickupDate.before(currentDate.startOfDay())) -> {
                            pickupAtTextView?.setTextColor(appColor(AppTheme.Color.ALERT))
                            pickupOrDropoffAtTextView?.setTextColor(appColor(AppTheme.Color.ALERT))
                        }
                        else -> {
                            // This branch resets both date views to primary, replacing the colours
                            // set above.
                            pickupAtTextView?.setTextColor(appColor(AppTheme.Color.PRIMARY))
                            pickupOrDropoffAtTextView?.setTextColor(appColor(AppTheme.Color.PRIMARY))
                        }
                    }
                }

                // These fields are written only when an order exists. In the null-item placeholder
                // case they keep their earlier text.
                item?.let {
                    instructionsTextView?.text = "Please show this QR code to driver during pick up."
                    pickupOrDropoffCodeTextView?.text = item.pickupCode
                    // Unlike fromAddressTextView, this has no fallback to the quotation request,
                    // so it can be set to null.
                    pickUpOrDropOffAddressTextView?.text = item.fromAddress?.actualObject?.displayString
                    // The contact shown for a pick-up is the quotation request's sender.
                    senderOrRecipientEmailTextView?.text = item.booking?.actualObject?.quotationRequest?.actualObject?.senderEmail
                    senderOrRecipientNameTextView?.text = item.booking?.actualObject?.quotationRequest?.actualObject?.senderName
                    senderOrRecipientPhoneNumberTextView?.text = item.booking?.actualObject?.quotationRequest?.actualObject?.senderPhone
                }
            }
            TpgDispatchOrder.DispatchType.Dropoff -> {
                dispatchTypeTextView?.text = "Drop Off"
                // Mirrors the pick-up branch, using the drop-off colour and badge.
                dispatchTypeTextView?.setTextColor(ContextCompat.getColor(context, R.color.colorDropoff))
                dispatchTypeTextView?.setBackgroundResource(R.drawable.bg_dispatch_type_dropoff)

                pickUpOrDropOffAddressTitleTextView?.text = "Destination"

                driverAndVehicleTitleTextView?.text = "Drop Off Driver & Vehicle"

                pickupOrDropoffAtTitleTextView?.text = "Drop Off Date"
                // Same missing-date handling as the pick-up branch, applied to dropoffAt.
                pickupOrDropoffAtTextView?.text = item?.dropoffAt?.formatted() ?: "To be assigned"
                pickupOrDropoffAtTextView?.setTextColor(appColor(if (item?.dropoffAt == null) AppTheme.Color.ALERT else AppTheme.Color.PRIMARY))

                dropoffAtTextView?.text = item?.dropoffAt?.formatted() ?: "To be assigned"
                dropoffAtTextView?.setTextColor(appColor(if (item?.dropoffAt == null) AppTheme.Color.ALERT else AppTheme.Color.PRIMARY))

                // The same overdue rule as pick-up, using the booking's drop-off completion flag.
                // A drop-off dated before today's start turns red until that flag is true.
                val dropoffDate = item?.dropoffAt
                if (currentUserProfile != null && dropoffDate != null) {
                    val bookingDropoffNoneOrCompleted = item?.booking?.actualObject?.dispatchOrdersDropoffCompleted ?: false
                    when {
                        (!bookingDropoffNoneOrCompleted && dropoffDate.before(currentDate.startOfDay())) -> {
                            dropoffAtTextView?.setTextColor(appColor(AppTheme.Color.ALERT))
                            pickupOrDropoffAtTextView?.setTextColor(appColor(AppTheme.Color.ALERT))
                        }
                        else -> {
                            dropoffAtTextView?.setTextColor(appColor(AppTheme.Color.PRIMARY))
                            pickupOrDropoffAtTextView?.setTextColor(appColor(AppTheme.Color.PRIMARY))
                        }
                    }
                }

                // As with pick-up, these fields change only when an order exists.
                item?.let {
                    instructionsTextView?.text = "Please show this QR code to driver during drop off."
                    pickupOrDropoffCodeTextView?.text = item.dropoffCode
                    pickUpOrDropOffAddressTextView?.text = item.toAddress?.actualObject?.displayString
                    // The contact shown for a drop-off is the quotation request's recipient.
                    senderOrRecipientEmailTextView?.text = item.booking?.actualObject?.quotationRequest?.actualObject?.recipientEmail
                    senderOrRecipientNameTextView?.text = item.booking?.actualObject?.quotationRequest?.actualObject?.recipientName
                    senderOrRecipientPhoneNumberTextView?.text = item.booking?.actualObject?.quotationRequest?.actualObject?.recipientPhone
                }
            }
            else -> {
                // no op
            }
        }
    }

    /**
     * Renders one side of a booking. It shows the matching dispatch order if there is one, and
     * placeholders otherwise.
     */
    fun configure(booking: TpgBooking, dispatchType: TpgDispatchOrder.DispatchType) {
        // Takes the first order whose resolved type equals the requested one and ignores any later
        // duplicates. Entries whose object does not resolve cannot match.
        val dispatchOrder = booking.dispatchOrders?.firstOrNull {
            it.actualObject?.dispatchType == dispatchType
        }?.actualObject

        if (dispatchOrder == null) {
            // Runs the type-specific pass with a null order, which sets the labels and "To be
            // assigned" placeholders. It must come before the cancellation branch, which writes
            // over some of those placeholders.
            configure(null, dispatchType)

            // Only CANCELLED changes the placeholders. Every other status keeps the "To be
            // assigned" text.
            when (booking.bookingStatus) {
                TpgBooking.BookingStatus.CANCELLED -> {
                    // A cancelled booking is shown in the primary colour, not as an alert.
                    pickupOrDropoffAtTextView?.text = "Booking was cancelled"
                    pickupOrDropoffAtTextView?.setTextColor(appColor(AppTheme.Color.PRIMARY))
                    driverAndVehicleTextView?.text = "Booking was cancelled"
                    driverAndVehicleTextView?.setTextColor(appColor(AppTheme.Color.PRIMARY))
                }
                else -> {
                    // no op
                }
            }
        } else {
            // The order's own type equals the requested one, because the filter above matched on
            // it. So configure(item) reaches the same type-specific pass after filling the shared
            // fields.
            configure(dispatchOrder)
        }
    }
}

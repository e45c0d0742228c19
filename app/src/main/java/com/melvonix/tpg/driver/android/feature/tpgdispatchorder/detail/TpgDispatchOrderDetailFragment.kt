/*
 * Shows one dispatch order to a driver and lets them call the contact person, start map navigation
 * or open the completion form. The fragment reads the order id from its navigation arguments and
 * renders whatever state it observes on a `TpgDispatchOrderDetailStateMachine` kept in a
 * `ViewModel`. User actions are sent to the state machine rather than handled directly. Its states
 * come back through `onChanged`, which shows loading or errors, fills the views, or navigates to
 * the photo pager, the completion form or back up. The order id must be set in `onCreate` before
 * `onStart` asks the state machine to load it.
 */
package com.melvonix.tpg.driver.android.feature.tpgdispatchorder.detail

import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.tpg.common.android.popFragmentStack
import com.melvonix.tpg.common.android.showAlert
import com.melvonix.tpg.common.android.showError
import com.melvonix.tpg.common.android.showLoading
import com.melvonix.tpg.common.android.utils.convertDpToPixels
import com.melvonix.tpg.common.android.utils.dialIntent
import com.melvonix.tpg.common.android.utils.navigationIntent
import com.melvonix.tpg.common.android.view.tpgbooking.TpgBookingView
import com.melvonix.tpg.common.android.view.tpgquotation.TpgQuotationView
import com.melvonix.tpg.common.android.view.tpgquotationrequest.TpgQuotationRequestView
import com.melvonix.tpg.domain.digitsOnly
import com.melvonix.tpg.domain.formatted
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder
import com.melvonix.tpg.domain.logistics.displayString
import com.melvonix.tpg.driver.android.R
import com.google.android.gms.maps.model.LatLng
import java.util.Locale
import java.util.UUID

class TpgDispatchOrderDetailFragment: Fragment(), Observer<TpgDispatchOrderDetailStateMachine.State> {

    /**
     * Set only in `onCreate` when arguments exist; `onStart` reads it when the state is `Start`,
     * so a missing argument leaves it uninitialised at that point.
     */
    private lateinit var tpgDispatchOrderId: OMReference<TpgDispatchOrder>

    /**
     * The first access creates the `ViewModel` scoped to this fragment and calls its `observe`
     * once, passing the fragment as both arguments; the first access normally happens in
     * `onStart`.
     */
    private val stateMachine: TpgDispatchOrderDetailStateMachine by lazy {
        ViewModelProvider(this).get(TpgDispatchOrderDetailStateMachine::class.java).apply {
            observe(this@TpgDispatchOrderDetailFragment, this@TpgDispatchOrderDetailFragment)
        }
    }

    //region Life Cycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            val args = TpgDispatchOrderDetailFragmentArgs.fromBundle(it)
            // `UUID.fromString` throws on a malformed string rather than returning null, so a bad
            // id fails here instead of skipping the assignment.
            UUID.fromString(args.tpgDispatchOrderId)?.let { uuid -> tpgDispatchOrderId = OMReference(uuid, TpgDispatchOrder::class.java) }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tpg_dispatch_order_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Back navigation from the toolbar goes through the state machine, so the resulting state
        // decides what happens next.
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            stateMachine.dismiss()
        }

        // `setElevation` takes pixels, not dp, so the shadow depth varies with screen density.
        ViewCompat.setElevation(requireView().findViewById<LinearLayout>(R.id.actionContainer), 8f)

        requireView().findViewById<Button>(R.id.callButton).setOnClickListener {
            // The state is read at click time, and taps are ignored unless an order is being
            // presented, since only `Presenting` carries an item.
            val state = stateMachine.state
            if (state is TpgDispatchOrderDetailStateMachine.State.Presenting) {
                callContactPerson(state.item)
            }
        }

        requireView().findViewById<Button>(R.id.navigateButton).setOnClickListener {
            val state = stateMachine.state
            if (state is TpgDispatchOrderDetailStateMachine.State.Presenting) {
                navigate(state.item)
            }
        }

        requireView().findViewById<FrameLayout>(R.id.completeActionButton).setOnClickListener {
            stateMachine.showCompletionForm()
        }

    }

    override fun onStart() {
        super.onStart()
        val state = stateMachine.state
        // Only the initial `Start` state triggers a load; on later starts, for example after
        // returning from the photo pager or completion form, `back()` is called instead of
        // reloading.
        if (state is TpgDispatchOrderDetailStateMachine.State.Start) {
            stateMachine.refresh(tpgDispatchOrderId)
        } else {
            stateMachine.back()
        }
    }

    override fun onChanged(state: TpgDispatchOrderDetailStateMachine.State?) {
        // States arriving while the fragment has no activity are dropped, and `popFragmentStack`
        // runs before every state is rendered.
        activity?.let {
            popFragmentStack()
            when (state) {
                is TpgDispatchOrderDetailStateMachine.State.Start -> {

                }
                is TpgDispatchOrderDetailStateMachine.State.Loading -> {
                    showLoading()
                }
                is TpgDispatchOrderDetailStateMachine.State.Archiving -> {
                    showLoading()
                }
                is TpgDispatchOrderDetailStateMachine.State.Presenting -> {
                    display(state.item)
                }
                is TpgDispatchOrderDetailStateMachine.State.ShowingItemPhotos -> {
                    // The photo ids come from a chain of lazily resolved references; any missing
                    // link yields an empty array, while the tapped photo's id is still passed as
                    // the starting page.
                    val photoIds = state.item.booking?.actualObject?.quotationRequest?.actualObject?.item?.actualObject?.photos?.map { it.id.toString() }?.toTypedArray() ?: arrayOf()
                    Navigation.findNavController(requireView())
                        .navigate(
                            TpgDispatchOrderDetailFragmentDirections.actionTpgDispatchOrderDetailFragmentToDriverImageFilesPagerFragment(
                                photoIds, state.itemPhoto.id.toString()
                            )
                        )
                }
                is TpgDispatchOrderDetailStateMachine.State.ShowingError -> {
                    // Dismissing the error hands control back to the state machine through
                    // `back()`.
                    showError(state.error) {
                        stateMachine.back()
                    }
                }
                is TpgDispatchOrderDetailStateMachine.State.ShowingCompletionForm -> {
                    Navigation.findNavController(requireView())
                        .navigate(
                            TpgDispatchOrderDetailFragmentDirections.actionTpgDispatchOrderDetailFragmentToTpgDispatchOrderCompletionFormFragment(state.item.id.toString())
                        )
                }
                is TpgDispatchOrderDetailStateMachine.State.Completed -> {
                    Navigation.findNavController(
                        requireView()
                    ).navigateUp()
                }
                // A null state is ignored.
                null -> {}
            }
        }
    }

    //endregion

    private fun display(item: TpgDispatchOrder) {
        // Photo taps inside the booking view are routed to the state machine rather than
        // navigating here, so navigation always follows a state change.
        item.booking?.actualObject?.let { booking ->
            requireView().findViewById<TpgBookingView>(R.id.bookingView).configure(booking) { itemPhoto ->
                stateMachine.showItemPhotos(itemPhoto)
            }
        }

        // Both the pickup and dropoff request views get the same quotation request; the dispatch
        // type below decides which one is visible.
        item.booking?.actualObject?.quotationRequest?.actualObject?.let { quotationRequest ->
            requireView().findViewById<TpgBookingView>(R.id.bookingView).let {
                it.findViewById<TpgQuotationRequestView>(R.id.quotationRequestPickupView)?.configure(quotationRequest)
                it.findViewById<TpgQuotationRequestView>(R.id.quotationRequestDropoffView)?.configure(quotationRequest)
            }
        }

        // A null dispatch type or any type other than `Pickup` or `Dropoff` leaves the title,
        // labels and visibilities as they were.
        item.dispatchType?.let {
            when(it) {
                TpgDispatchOrder.DispatchType.Pickup -> {
                    // The booking slug is upper-cased in the device locale, so slug "ab12" gives
                    // "Pickup AB12", and a missing booking or slug gives "Pickup -".
                    requireView().findViewById<Toolbar>(R.id.toolbar).title = "Pickup ${item.booking?.actualObject?.slug?.uppercase(Locale.getDefault()) ?: "-"}"
                    requireView().findViewById<TextView>(R.id.senderOrRecipientHeaderTextView)?.text = "Sender Details"

                    requireView().findViewById<TpgBookingView>(R.id.bookingView).let {
                        it.findViewById<TpgQuotationRequestView>(R.id.quotationRequestPickupView)?.visibility = VISIBLE
                        it.findViewById<TpgQuotationRequestView>(R.id.quotationRequestDropoffView)?.visibility = GONE

                        it.findViewById<TpgQuotationView>(R.id.quotationView)?.let {
                            it.findViewById<LinearLayout>(R.id.pickupDateView)?.visibility = VISIBLE
                            it.findViewById<LinearLayout>(R.id.dropoffDateView)?.visibility = GONE

                            // A null `pickupAt` sets the text to null, which shows an empty field.
                            it.findViewById<TextView>(R.id.pickupDateTextView)?.text = item.pickupAt?.formatted("d MMM yyyy")
                        }
                    }

                    requireView().findViewById<TextView>(R.id.completeActionTextView).text = "Complete Pickup"
                }
                TpgDispatchOrder.DispatchType.Dropoff -> {
                    requireView().findViewById<Toolbar>(R.id.toolbar).title = "Dropoff ${item.booking?.actualObject?.slug?.uppercase(Locale.getDefault()) ?: "-"}"
                    requireView().findViewById<TextView>(R.id.senderOrRecipientHeaderTextView)?.text = "Recipient Details"

                    requireView().findViewById<TpgBookingView>(R.id.bookingView).let {
                        it.findViewById<TpgQuotationRequestView>(R.id.quotationRequestPickupView)?.visibility = GONE
                        it.findViewById<TpgQuotationRequestView>(R.id.quotationRequestDropoffView)?.visibility = VISIBLE

                        it.findViewById<TpgQuotationView>(R.id.quotationView)?.let {
                            it.findViewById<LinearLayout>(R.id.pickupDateView)?.visibility = GONE
                            it.findViewById<LinearLayout>(R.id.dropoffDateView)?.visibility = VISIBLE

                            // A null `dropoffAt` likewise leaves the date field empty.
                            it.findViewById<TextView>(R.id.dropoffDateTextView)?.text = item.dropoffAt?.formatted("d MMM yyyy")
                        }
                    }

                    requireView().findViewById<TextView>(R.id.completeActionTextView).text = "Complete Dropoff"
                }
                else -> {
                }
            }
        }


        // Only `Assigned` orders show the action bar. The 124 dp bottom padding keeps the end of
        // the scrolled content from sitting under that bar, and the padding is reset to zero when
        // the bar is hidden.
        if (item.dispatchStatus == TpgDispatchOrder.DispatchStatus.Assigned) {
            requireView().findViewById<LinearLayout>(R.id.actionContainer).visibility = VISIBLE
            requireView().findViewById<ScrollView>(R.id.scrollView).setPadding(0, 0, 0, requireContext().convertDpToPixels(124))
        } else {
            requireView().findViewById<LinearLayout>(R.id.actionContainer).visibility = GONE
            requireView().findViewById<ScrollView>(R.id.scrollView).setPadding(0, 0, 0, 0)
        }
    }

    //region Helper Methods

    private fun callContactPerson(dispatchOrder: TpgDispatchOrder) {
        // `Pickup` uses the sender's phone; every other dispatch type, including null, uses the
        // recipient's phone.
        val phoneNumber = if (dispatchOrder.dispatchType == TpgDispatchOrder.DispatchType.Pickup) dispatchOrder.booking?.actualObject?.quotationRequest?.actualObject?.senderPhone else dispatchOrder.booking?.actualObject?.quotationRequest?.actualObject?.recipientPhone

        // A null phone becomes an empty string, and separators are stripped so only dialable
        // characters reach the validity check.
        val dialNumber = PhoneNumberUtils.stripSeparators(phoneNumber ?: "") ?: ""
        // An empty or otherwise invalid number fails this check and leads to the missing-number
        // alert instead of a dial attempt.
        if (PhoneNumberUtils.isGlobalPhoneNumber(dialNumber)) {
            val intent = requireContext().dialIntent(dialNumber)
            // A null intent means the device cannot dial, so the number is shown with a leading
            // plus and digits only for the driver to call another way.
            if (intent != null) {
                startActivity(intent)
            } else {
                showAlert("Contact", "This device does not support making phone calls. Please call this number using another device: +${phoneNumber.digitsOnly}")
            }
        } else {
            // The message follows the same rule as the number choice: sender for `Pickup`,
            // recipient otherwise.
            showAlert("Missing Phone Number", if (dispatchOrder.dispatchType == TpgDispatchOrder.DispatchType.Pickup) "The customer has not provided a valid sender phone number." else "The customer has not provided a valid recipient phone number.")
        }
    }

    private fun navigate(dispatchOrder: TpgDispatchOrder) {
        // `Pickup` targets the quotation request's from address and every other type its to
        // address.
        val address = if (dispatchOrder.dispatchType == TpgDispatchOrder.DispatchType.Pickup) dispatchOrder.booking?.actualObject?.quotationRequest?.actualObject?.fromAddress?.actualObject else dispatchOrder.booking?.actualObject?.quotationRequest?.actualObject?.toAddress?.actualObject
        // Without an address or geolocation the button does nothing and shows no message.
        address?.geolocation?.let { geoLocation ->
            startActivity(requireContext().navigationIntent(LatLng(geoLocation.latitude, geoLocation.longitude), address.displayString))
        }
    }

    //endregion
}

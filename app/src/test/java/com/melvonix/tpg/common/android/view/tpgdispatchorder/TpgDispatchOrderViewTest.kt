/*
 * Checks TpgDispatchOrderView without sign-in or gateway: the shared API client parses RESPONSE
 * into a pickup order and a dropoff order of one booking, with the booking, quotation request and
 * both addresses included. Each order is shown in a fresh booking cell, and the texts of six views
 * are collected per dispatch type. The pickup is expected to show the from address and the sender,
 * and the dropoff the to address and the recipient, even though both orders carry the same two
 * addresses. The second test reconfigures one view to check that a later order's date replaces the
 * earlier one.
 */
package com.melvonix.tpg.common.android.view.tpgdispatchorder

import android.os.Looper
import android.widget.TextView
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.showLayout
import com.melvonix.tpg.domain.formatted
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** A dispatch order's view (view_tpg_dispatch_order, as a booking shows it) shows that order's own code, address and contact. */
@RunWith(RobolectricTestRunner::class)
class TpgDispatchOrderViewTest {

    @Test
    fun pickupAndDropoffEachShowTheirOwnCodeAddressAndContact() {
        // A list response as the gateway sends it: both orders of one booking, with what they refer to.
        val orders = OMUniverse.shared().apiClient!!.objectsFromResponse(TpgDispatchOrder::class.java, JSONObject(RESPONSE))
        // The views that tell one order's own data, read only where they are shown.
        val own = listOf(R.id.pickUpOrDropOffAddressTitleTextView, R.id.pickUpOrDropOffAddressTextView, R.id.pickupOrDropoffCodeTextView,
            R.id.senderOrRecipientNameTextView, R.id.senderOrRecipientPhoneNumberTextView, R.id.senderOrRecipientEmailTextView)
        // associate keys by dispatchType, so two orders of the same type would leave only the last
        // one's texts.
        val shown = orders.associate { order ->
            val view = showLayout(R.layout.cell_tpg_booking).findViewById<TpgDispatchOrderView>(R.id.pickUpDispatchOrderView)
            view.configure(order)
            // The looper is idled after configure so any posted UI work runs before the views are
            // read.
            shadowOf(Looper.getMainLooper()).idle()
            // A view that is not shown gives null in its slot, so the list always has six entries
            // and a hidden field fails the comparison.
            order.dispatchType to own.map { id -> view.findViewById<TextView>(id).takeIf { it.isShown }?.text?.toString() }
        }

        assertEquals(listOf("Origin", "22 Jalan Tun Razak", "P1001", "Tan Mei Ling", "+60123334455", "tan@mail.example"),
            shown[TpgDispatchOrder.DispatchType.Pickup])
        assertEquals(listOf("Destination", "8 Jalan Ampang", "D1001", "Raj Kumar", "+60167778899", "raj@mail.example"),
            shown[TpgDispatchOrder.DispatchType.Dropoff])
    }

    @Test
    fun combinedOrderShowsItsDropOffDateWhereAnEarlierOrdersDateWas() {
        // Destructuring relies on RESPONSE listing the pickup first and the dropoff second.
        val (pickup, combined) = OMUniverse.shared().apiClient!!.objectsFromResponse(TpgDispatchOrder::class.java, JSONObject(RESPONSE))
        pickup.pickupAt = Date(1714550400000)
        // The second order, parsed as DROPOFF, is turned into a combined order with its own
        // dropoffAt before it is shown.
        combined.dispatchType = TpgDispatchOrder.DispatchType.PickupAndDropoff
        combined.dropoffAt = Date(1714723200000)
        val view = showLayout(R.layout.cell_tpg_booking).findViewById<TpgDispatchOrderView>(R.id.pickUpDispatchOrderView)
        view.configure(pickup)
        // Configuring the same view twice means the combined order's dropoff date must overwrite
        // the pickup date that the first call put in pickupOrDropoffAtTextView.
        view.configure(combined)
        assertEquals(combined.dropoffAt!!.formatted(), view.findViewById<TextView>(R.id.pickupOrDropoffAtTextView).text.toString())
    }

    companion object {
        const val BOOKING = "800a4c94-16f5-41ee-9e9d-19e796d2f9e0"
        const val REQUEST = "ea9238eb-f9f3-465b-80f1-de02ce359204"
        const val FROM = "936d0e1e-83c0-4da8-b197-d4e2e8d5b9e3"
        const val TO = "e474e007-b2aa-40b4-b854-0d95a502a86a"
        /**
         * META is spliced into every resource's attributes, so each one carries the same createdAt
         * and permissions fields.
         */
        const val META = "\"createdAt\": \"2024-05-01T08:00:00.000Z\", \"permissions\": 755"

        /**
         * codeKey picks the attribute name, pickupCode or dropoffCode, under which the code is
         * stored; both orders link the same booking and the same from and to addresses.
         */
        fun order(id: String, type: String, codeKey: String, code: String) = """
            {"id": "$id", "type": "tpg_dispatch_order",
             "attributes": {"dispatchType": "$type", "dispatchStatus": "ASSIGNED", "$codeKey": "$code", $META},
             "relationships": {"booking": {"data": {"id": "$BOOKING", "type": "tpg_booking"}},
                               "fromAddress": {"data": {"id": "$FROM", "type": "address"}},
                               "toAddress": {"data": {"id": "$TO", "type": "address"}}}}"""

        /**
         * The included resources link the orders to the booking, the booking to the quotation
         * request, and the request to both addresses. The contact names, phones and emails exist
         * only on the request.
         */
        val RESPONSE = """
            {"data": [${order("32f9e2b0-8677-45f2-adb9-ce1be14cd8df", "PICKUP", "pickupCode", "P1001")},
                      ${order("44941663-a9a9-47c1-9bb3-8b9c1de83405", "DROPOFF", "dropoffCode", "D1001")}],
             "included": [
              {"id": "$BOOKING", "type": "tpg_booking",
               "attributes": {"bookingStatus": "CONFIRMED", $META},
               "relationships": {"quotationRequest": {"data": {"id": "$REQUEST", "type": "tpg_quotation_request"}}}},
              {"id": "$REQUEST", "type": "tpg_quotation_request",
               "attributes": {"quotationRequestStatus": "BOOKED", $META,
                              "senderName": "Tan Mei Ling", "senderPhone": "+60123334455", "senderEmail": "tan@mail.example",
                              "recipientName": "Raj Kumar", "recipientPhone": "+60167778899", "recipientEmail": "raj@mail.example"},
               "relationships": {"fromAddress": {"data": {"id": "$FROM", "type": "address"}},
                                 "toAddress": {"data": {"id": "$TO", "type": "address"}}}},
              {"id": "$FROM", "type": "address", "attributes": {"streetAddress": "22 Jalan Tun Razak", $META}},
              {"id": "$TO", "type": "address", "attributes": {"streetAddress": "8 Jalan Ampang", $META}}
             ]}"""
    }
}

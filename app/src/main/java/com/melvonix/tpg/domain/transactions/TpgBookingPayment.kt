/*
 * Wallet transaction recording a booking payment, rebuilt only from JSON whose type field is
 * tpg_booking_payment. Any other type raises a DeserializationException before the booking is
 * read. A missing or non-object booking field leaves the booking null.
 */
package com.melvonix.tpg.domain.transactions

import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.firmament.universe.DeserializationException
import com.melvonix.tpg.domain.logistics.TpgBooking
import com.melvonix.tpg.domain.wallet.WltTransaction

import org.json.JSONObject

class TpgBookingPayment : WltTransaction {

    var booking: OMReference<TpgBooking>? = null

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "tpg_booking_payments"
    }

    constructor(json: JSONObject) : super(json) {
        if (json.getString("type") != "tpg_booking_payment") {
            throw DeserializationException("Cannot construct TpgBookingPayment from ${json.getString("objectType")}")
        }
        this.booking = json.optJSONObject("booking")?.let {
            OMReference(it.getString("id").uuidOrThrow, TpgBooking::class.java)
        }
    }

    override fun toJson(): JSONObject {
        // With no booking, org.json's put drops the key instead of writing null.
        return super.toJson().put("booking", this.booking?.toJson())
    }

}

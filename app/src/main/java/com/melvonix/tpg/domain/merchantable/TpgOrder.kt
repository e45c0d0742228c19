/*
 * Represents an order built either locally from a quotation request or from a server JSON
 * response, and writes it back to JSON. The local constructor takes the booking and customer
 * references straight from the request. The JSON constructor keeps only the "id" of each nested
 * object as a typed reference. toJson writes those references back next to the superclass fields.
 */
package com.melvonix.tpg.domain.merchantable

import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.firmament.serialization.putNullable
import com.melvonix.tpg.domain.logistics.TpgBooking
import com.melvonix.tpg.domain.logistics.TpgQuotationRequest
import com.melvonix.tpg.domain.profiles.TpgCustomerProfile
import com.melvonix.tpg.packages.merchantable.MerchOrder
import org.json.JSONObject

class TpgOrder : MerchOrder {
    /**
     * Only the JSON constructor sets this, so orders built from a quotation request keep it null
     * until assigned.
     */
    var vehicleType: String? = null
    var quotationRequest : OMReference<TpgQuotationRequest>? = null
    var booking: OMReference<TpgBooking>? = null
    var customer: OMReference<TpgCustomerProfile>? = null

    // Constructor for local changes
    constructor(quotationRequest: TpgQuotationRequest) : super() {
        this.quotationRequest = OMReference(quotationRequest)
        // The order reuses the request's own booking and profile references, so these are null
        // whenever the request's are.
        this.booking = quotationRequest.booking
        this.customer = quotationRequest.profile
    }

    // Constructor for server response
    constructor(json: JSONObject) : super(json) {
        this.vehicleType = json.optStringOrNull("vehicleType")

        // QuotationRequest
        this.quotationRequest = json.optJSONObject("quotationRequest")?.let {
            OMReference(
                it.getString("id").uuidOrThrow,
                TpgQuotationRequest::class.java
            )
        }

        // Booking
        this.booking = json.optJSONObject("booking")?.let {
            OMReference(
                it.getString("id").uuidOrThrow,
                TpgBooking::class.java
            )
        }

        // Customer
        json.optJSONObject("customer")?.let {
            // Assigned only inside let, so a missing customer leaves the initial null, as for the
            // other references.
            customer = OMReference(
                it.getString("id").uuidOrThrow,
                TpgCustomerProfile::class.java
            )
        }
    }

    /**
     * References are written as explicit JSON null when unset, so these keys are always present in
     * the output.
     */
    override fun toJson(): JSONObject {
        return super.toJson()
            .putNullable("vehicleType", vehicleType)
            .put("quotationRequest", quotationRequest?.toJson() ?: JSONObject.NULL)
            .put("booking", booking?.toJson() ?: JSONObject.NULL)
            .put("customer", customer?.toJson() ?: JSONObject.NULL)
    }

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "tpg_orders"
    }
}

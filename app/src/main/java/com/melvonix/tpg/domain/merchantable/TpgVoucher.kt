/*
 * Voucher that must name a customer: the constructor reads customer.id from JSON and stores it as
 * a reference that toJson writes back.
 */
package com.melvonix.tpg.domain.merchantable

import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.tpg.domain.profiles.TpgCustomerProfile
import com.melvonix.tpg.packages.merchantable.promotions.MerchVoucher
import org.json.JSONObject

class TpgVoucher : MerchVoucher {
    lateinit var customer: OMReference<TpgCustomerProfile>

    override fun toJson(): JSONObject {
        return super.toJson()
            .put("customer", customer.toJson())
    }

    constructor(json: JSONObject) : super(json) {
        // Nothing is caught here: a missing customer object or id, or any exception from
        // uuidOrThrow, escapes the constructor, so a built voucher always has customer set.
        json.getJSONObject("customer")
            .getString("id")
            .let {
                val customerId = it.uuidOrThrow

                customer = OMReference(customerId, TpgCustomerProfile::class.java)
            }
    }

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path = "tpg_vouchers"
    }
}

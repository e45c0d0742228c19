/*
 * Maps a merchandise voucher between JSON and typed fields, with a required promotion reference
 * and an optional order reference. The init block reads the keys, and toJson writes the same keys
 * back on top of the base object's JSON.
 */
package com.melvonix.tpg.packages.merchantable.promotions

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.json.optIntOrNull
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.tpg.packages.merchantable.MerchOrder

import org.json.JSONObject

open class MerchVoucher(json: JSONObject) : DomainObject(json) {
    var promoCode: String?
    var discountScope: String?
    var discountedValueCents: Int?
    var order: OMReference<MerchOrder>?
    var promotion: OMReference<MerchPromotion>

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String
            get() = "merch_vouchers"
    }

    init {
        promoCode = json.optStringOrNull("promoCode")
        discountScope = json.optStringOrNull("discountScope")
        discountedValueCents = json.optIntOrNull("discountedValueCents")

        // A missing, null or non-object "order" leaves the reference null, but an order object
        // without an "id" string makes construction throw.
        order = json.optJSONObject("order")?.let { OMReference(it.getString("id").uuidOrThrow, MerchOrder::class.java) }
        // getJSONObject throws when "promotion" is absent, so every voucher must carry one with an
        // "id".
        promotion = json.getJSONObject("promotion").let { OMReference(it.getString("id").uuidOrThrow, MerchPromotion::class.java) }

    }

    /**
     * Null fields are written as explicit JSON nulls, which the opt readers in init turn back into
     * null.
     */
    override fun toJson(): JSONObject {
        return super.toJson()
            .put("promoCode", promoCode ?: JSONObject.NULL)
            .put("discountScope", discountScope ?: JSONObject.NULL)
            .put("discountedValueCents", discountedValueCents ?: JSONObject.NULL)
            .put("order", order?.toJson() ?: JSONObject.NULL)
            .put("promotion", promotion.toJson())
    }

}

/*
 * Records one payment against a merch order: a reference code, an amount in cents, a completion
 * flag and a payment method. A new payment starts as not completed with no method set. The JSON
 * constructor reads back the keys that toJson writes.
 */
package com.melvonix.tpg.packages.merchantable

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import org.json.JSONException
import org.json.JSONObject

class MerchPayment : DomainObject {

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String
            get() = "merch_payments"
    }

    lateinit var order: OMReference<MerchOrder>
    var referenceCode: String? = null
    var amountInCents: Int? = null
    var isCompleted: Boolean? = null
    var method: String? = null

    /**
     * The method stays null, and isCompleted starts false until something else updates it.
     */
    constructor(order: MerchOrder, referenceCode: String, amountInCents: Int) : super() {
        this.order = OMReference(order)
        this.referenceCode = referenceCode
        this.amountInCents = amountInCents
        this.isCompleted = false
    }

    @Throws(JSONException::class)
    constructor(json: JSONObject) : super(json) {
        // optInt and optBoolean fall back to 0 and false. So after loading, amountInCents and
        // isCompleted are never null, even when the keys are missing.
        this.amountInCents = json.optInt("amountInCents")
        this.isCompleted = json.optBoolean("isCompleted")
        this.method = json.optStringOrNull("method")
        this.referenceCode = json.optStringOrNull("referenceCode")

        // getJSONObject throws JSONException when "order" is absent.
        val orderJson = json.getJSONObject("order")
        this.order = OMReference(
            (orderJson.getString("id").uuidOrThrow),
            MerchOrder::class.java
        )
    }

    /**
     * Null fields are written as JSONObject.NULL, so all keys appear in the output.
     */
    override fun toJson(): JSONObject = super.toJson().apply {
        put("amountInCents", amountInCents ?: JSONObject.NULL)
        put("isCompleted", isCompleted ?: JSONObject.NULL)
        put("method", method ?: JSONObject.NULL)
        put("referenceCode", referenceCode ?: JSONObject.NULL)
        put("order", order.toJson())
    }

}

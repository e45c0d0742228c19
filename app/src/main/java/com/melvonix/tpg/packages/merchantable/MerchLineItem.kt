/*
 * Models one line of a merch order: a reference to its order, an optional reference to the item
 * sold, a quantity, and unit and total prices in cents. A line item can be built from an item,
 * which copies its price at quantity 1. It can also be built from an explicit unit price and
 * quantity, or restored from JSON. toJson writes the same keys that the JSON constructor reads
 * back.
 */
package com.melvonix.tpg.packages.merchantable

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.json.optIntOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.firmament.serialization.putNullable
import org.json.JSONException
import org.json.JSONObject

class MerchLineItem : DomainObject {

    /**
     * The companion supplies the fixed path "merch_line_items" that
     * OMObjectProtocol.UniverseSyncSupporting requires.
     */
    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String
            get() = "merch_line_items"
    }

    /**
     * Every constructor assigns this, so it is set before any caller can read it.
     */
    lateinit var order: OMReference<MerchOrder>
    var quantity: Int = 0
    var unitPriceInCents: Int? = null
    var totalPriceInCents: Int? = null

    /**
     * Left null by the price-only constructor, and also when the JSON has no "merchantable"
     * object.
     */
    var merchantable: OMReference<Merchantable>? = null

    constructor(order: MerchOrder, merchantable: Merchantable) : super(ownerUuid = order.ownerUuid) {
        this.order = OMReference(order)
        this.merchantable = OMReference(merchantable)
        this.quantity = 1

        // Unit and total take the same value because quantity starts at 1.
        this.unitPriceInCents = merchantable.priceInCents
        this.totalPriceInCents = merchantable.priceInCents
    }

    constructor(order: MerchOrder, unitPriceInCents: Int, quantity: Int = 1) : super(ownerUuid = order.ownerUuid) {
        this.order = OMReference(order)
        this.quantity = quantity

        this.unitPriceInCents = unitPriceInCents
        // The total is computed once here, for example 1500 × 3 = 4500. Changing quantity later
        // does not update it.
        this.totalPriceInCents = unitPriceInCents * quantity
    }

    @Throws(JSONException::class)
    constructor(json: JSONObject) : super(json) {
        // A missing quantity reads as 0, and missing price keys read as null.
        this.quantity = json.optInt("quantity", 0)
        this.totalPriceInCents = json.optIntOrNull("totalPriceInCents")
        this.unitPriceInCents = json.optIntOrNull("unitPriceInCents")

        // getJSONObject throws JSONException when "order" is absent, so a line item cannot load
        // without its order.
        this.order = json.getJSONObject("order").let {
            OMReference((it.getString("id").uuidOrThrow), MerchOrder::class.java)
        }
        this.merchantable = json.optJSONObject("merchantable")?.let {
            OMReference((it.getString("id").uuidOrThrow), Merchantable::class.java)
        }
    }

    /**
     * Null prices are written as JSONObject.NULL, so both price keys are always present in the
     * output.
     */
    override fun toJson(): JSONObject = super.toJson().apply {
        put("totalPriceInCents", totalPriceInCents ?: JSONObject.NULL)
        put("quantity", quantity)
        put("unitPriceInCents", unitPriceInCents ?: JSONObject.NULL)
        put("order", order.toJson())
        putNullable("merchantable", merchantable?.toJson())
    }

}

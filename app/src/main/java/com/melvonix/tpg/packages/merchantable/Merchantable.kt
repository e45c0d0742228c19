/*
 * Models a sellable object whose price is an integer cent amount plus a currency string, with
 * references to its line items. It converts to and from JSON under matching keys, so the JSON
 * constructor can read back what toJson writes. Its companion supplies the "merchantables" path
 * for universe sync.
 */
package com.melvonix.tpg.packages.merchantable

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow

import org.json.JSONArray
import org.json.JSONObject

/**
 *  Merchantable is a sellable object.
 *
 *      - Merchantable has a price, held in 2 values, [priceInCents] and [currency].
 *      - Merchantable has a list of [MerchLineItem] references.
 */
open class Merchantable : DomainObject {

    var priceInCents: Int = 0
    var currency: String = ""

    private var lineItems: List<OMReference<MerchLineItem>> = mutableListOf()
    var lineItemCount: Int = 0


    constructor(currency: String, priceInCents: Int) : super() {
        this.priceInCents = priceInCents
        this.currency = currency
    }

    constructor(json: JSONObject) : super(json) {

        // getInt and getString throw JSONException when the key is missing, so price and currency
        // are required, while lineItems and lineItemCount are optional.
        priceInCents = json.getInt("priceInCents")
        currency = json.getString("currency")

        // Line items
        val lineItemsArray = json.optJSONArray("lineItems")
        val lineItems = mutableListOf<OMReference<MerchLineItem>>()
        lineItemsArray?.let {
            for (i in 0 until lineItemsArray.length()) {
                lineItemsArray.opt(i).let {
                    // Array entries that are not JSON objects are skipped; an object without an
                    // "id" string makes getString throw.
                    val lineItemJson = it as? JSONObject
                    lineItemJson?.let { lineItemJson ->
                        val lineItemId = lineItemJson.getString("id").uuidOrThrow
                        lineItems.add(OMReference(lineItemId, MerchLineItem::class.java))
                    }
                }
            }
        }
        this.lineItems = lineItems
        // The count is read on its own and is never checked against or derived from the size of
        // the parsed list.
        lineItemCount = json.optInt("lineItemCount", 0)
    }

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String
            get() = "merchantables"
    }

    fun getLineItems(): List<OMReference<MerchLineItem>> {
        return lineItems
    }

    /**
     * The caller's list is stored as is, so later changes the caller makes to it show up here.
     */
    fun setLineItems(value: MutableList<OMReference<MerchLineItem>>) {
        lineItems = value
    }

    override fun toJson(): JSONObject {
        val json = super.toJson()
            .put("priceInCents", priceInCents)
            .put("currency", currency)

        val lineItemsArray = JSONArray()
        lineItems.forEach {
            lineItemsArray.put(it.toJson())
        }

        json.put("lineItems", lineItemsArray)
            .put("lineItemCount", lineItemCount)

        return json
    }
}

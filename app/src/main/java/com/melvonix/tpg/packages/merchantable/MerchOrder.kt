/*
 * Models a merch order: a status, price totals, references to payments and line items with their
 * stored counts, and promotion and voucher details. A new order is owned by the current user, if
 * there is one, and starts as PENDING. The JSON constructor reads the keys that toJson writes. The
 * counts and lineItemsOrderTotalInCents are stored as given; nothing in this class recomputes them
 * from the lists.
 */
package com.melvonix.tpg.packages.merchantable

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.json.optIntOrNull
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.packages.merchantable.promotions.MerchPromotion
import com.melvonix.tpg.packages.merchantable.promotions.MerchVoucher
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class MerchOrder : DomainObject {

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path get() = "merch_orders"
    }

    /**
     * These are declared as List, so the JSON constructor replaces them with new lists instead of
     * adding to them. Absent arrays keep the empty default.
     */
    var payments: List<OMReference<MerchPayment>> = mutableListOf()
    var lineItems: List<OMReference<MerchLineItem>> = mutableListOf()

    var status: OrderStatus? = null
    var totalPriceCents: Int? = null
    /**
     * These are kept separately from payments.size and lineItems.size, so callers must update them
     * together with the lists.
     */
    var paymentCount: Int = 0
    var lineItemsCount: Int = 0
    var lineItemsOrderTotalInCents: Int = 0

    // Promotion & Voucher fields
    var promoCode: String? = null
    var discountScope: MerchPromotion.PromoScope? = null
    var discountedValueCents: Int? = null
    var promotion: OMReference<MerchPromotion>? = null
    var voucher: OMReference<MerchVoucher>? = null

    /**
     * The owner is null when OMUniverse has no current user. The permissions value 775 is passed
     * to DomainObject as is.
     */
    constructor() : super(
        ownerUuid = OMUniverse.shared().currentUser?.user?.id,
        permissions = 775
    ) {
        this.status = OrderStatus.PENDING
    }

    @Throws(JSONException::class)
    constructor(json: JSONObject) : super(json) {
        // valueOf throws IllegalArgumentException for an unknown name, while a missing status
        // leaves the field null.
        json.optStringOrNull("status")?.let { this.status = OrderStatus.valueOf(it) }
        this.totalPriceCents = json.optIntOrNull("totalPriceCents")

        // mapNotNull drops array entries that are not JSON objects, so the payments list can be
        // shorter than the array.
        json.optJSONArray("payments")?.let { jsonArray ->
            this.payments = (0..<jsonArray.length()).mapNotNull { idx ->
                (jsonArray.opt(idx) as? JSONObject)?.let {
                    OMReference(
                        (it.getString("id").uuidOrThrow),
                        MerchPayment::class.java
                    )
                }
            }
        }
        this.paymentCount = json.optInt("paymentCount", 0)

        json.optJSONArray("lineItems")?.let { jsonArray ->
            this.lineItems = (0..<jsonArray.length()).mapNotNull { idx ->
                (jsonArray.opt(idx) as? JSONObject)?.let {
                    OMReference(
                        (it.getString("id").uuidOrThrow),
                        MerchLineItem::class.java
                    )
                }
            }
        }
        // Missing counts and a missing total read as 0, not null.
        this.lineItemsCount = json.optInt("lineItemsCount", 0)
        this.lineItemsOrderTotalInCents = json.optInt("lineItemsOrderTotalInCents", 0)

        // Promotion & Voucher fields deserialization
        this.promoCode = json.optStringOrNull("promoCode")
        // Like status, an unrecognised scope name throws from valueOf.
        json.optStringOrNull("discountScope")?.let { this.discountScope = MerchPromotion.PromoScope.valueOf(it) }
        this.discountedValueCents = json.optIntOrNull("discountedValueCents")
        // A promotion id that is not a valid UUID yields a null reference here, whereas payment
        // and line-item ids go through uuidOrThrow.
        this.promotion = json.optJSONObject("promotion")?.let {
            it.optStringOrNull("id")?.let { idString ->
                try {
                    val uuid = java.util.UUID.fromString(idString)
                    OMReference(uuid, MerchPromotion::class.java)
                } catch (e: IllegalArgumentException) {
                    null // Invalid UUID format
                }
            }
        }
        this.voucher = json.optJSONObject("voucher")?.let {
            it.optStringOrNull("id")?.let { idString ->
                try {
                    val uuid = java.util.UUID.fromString(idString)
                    OMReference(uuid, MerchVoucher::class.java)
                } catch (e: IllegalArgumentException) {
                    null // Invalid UUID format
                }
            }
        }
    }

    /**
     * Payments and line items are always written as arrays, possibly empty. Nullable fields are
     * written as JSONObject.NULL, so every key is present.
     */
    override fun toJson(): JSONObject = super.toJson().apply {
        put("status", status?.name ?: JSONObject.NULL)
        put("totalPriceCents", totalPriceCents ?: JSONObject.NULL)

        // Promotion & Voucher fields serialization
        put("discountedValueCents", discountedValueCents ?: JSONObject.NULL)
        put("promoCode", promoCode ?: JSONObject.NULL)
        put("discountScope", discountScope?.name ?: JSONObject.NULL)
        put("promotion", promotion?.toJson() ?: JSONObject.NULL)
        put("voucher", voucher?.toJson() ?: JSONObject.NULL)

        // Payments serialization
        put("payments", JSONArray().apply {
            payments.forEach { put(it.toJson()) }
        })
        put("paymentCount", paymentCount)

        // Line Items serialization
        put("lineItems", JSONArray().apply {
            lineItems.forEach { put(it.toJson()) }
        })
        put("lineItemsCount", lineItemsCount)
        put("lineItemsOrderTotalInCents", lineItemsOrderTotalInCents)
    }

    /**
     * Constants are stored by name and read with valueOf, so renaming one breaks loading of saved
     * orders.
     */
    enum class OrderStatus {
        PENDING,
        AWAITING_PAYMENT,
        PAID,               // Payment confirmed
        SHIPPED,            // Order is being shipped
        CANCELLED,          // Order is cancelled
        COMPLETED           // Order processed / completed
    }
}

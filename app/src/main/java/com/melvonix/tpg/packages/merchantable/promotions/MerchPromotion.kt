/*
 * Holds a merchant promotion's discount rules and references, and round-trips them through JSON
 * with the same keys in the constructor and in toJson. Nullable fields are written as
 * JSONObject.NULL, and enums are written by constant name. Vouchers, orders and list sections are
 * each parsed by the same loop, which turns every object entry's "id" into an OMReference. A
 * missing array becomes an empty list, and each count is stored separately from its list.
 * listSections and listSectionCount fulfil Discoverable, and the companion supplies the
 * "merch_promotions" sync path.
 */
package com.melvonix.tpg.packages.merchantable.promotions

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.dateFromIso8601FormatOrNull
import com.melvonix.firmament.serialization.iso8601Format
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.tpg.packages.discovery.DcvListSection
import com.melvonix.tpg.packages.discovery.Discoverable
import com.melvonix.tpg.packages.merchantable.MerchOrder

import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

/**
 *  A merchant promotion, with its discount rules and the vouchers, orders
 *  and list sections it refers to.
 */

open class MerchPromotion : DomainObject, Discoverable {

    /**
     * The property defaults declared below the constructor are applied before this body runs, so
     * the values assigned here are not overwritten by them.
     */
    constructor(json: JSONObject) : super(json) {
        summary = json.optStringOrNull("summary")
        promoCode = json.optStringOrNull("promoCode")
        // A missing key leaves the field null, but a present value that does not exactly match a
        // constant name makes valueOf throw IllegalArgumentException.
        promoScope = json.optStringOrNull("promoScope")?.let { PromoScope.valueOf(it) }
        promoType = json.optStringOrNull("promoType")?.let { PromoType.valueOf(it) }
        // fundingMode is kept as a raw string and is not checked against any set of values.
        fundingMode = json.optStringOrNull("fundingMode")
        visibility = json.optStringOrNull("visibility")?.let { PromoVisibility.valueOf(it) }
        validFrom = json.optStringOrNull("validFrom").dateFromIso8601FormatOrNull
        validUntil = json.optStringOrNull("validUntil").dateFromIso8601FormatOrNull
        // optInt returns 0 for a missing key, so an absent rule reads the same as an explicit 0
        // and cannot be told apart from it.
        discountPercentage = json.optInt("discountPercentage")
        discountValueCents = json.optInt("discountValueCents")
        maximumDiscountValueCents = json.optInt("maximumDiscountValueCents")
        minimumLineItemsCents = json.optInt("minimumLineItemsCents")
        minimumOrderCents = json.optInt("minimumOrderCents")
        limitPerUser = json.optInt("limitPerUser")
        maximumRedemptionCount = json.optInt("maximumRedemptionCount")

        // Vouchers
        vouchersCount = json.optInt("vouchersCount", 0)
        // The let block's result is Unit, which is never null, so the run branch fires only when
        // optJSONArray returns null, that is when "vouchers" is absent or not an array.
        json.optJSONArray("vouchers")?.let { array ->
            val vouchers = mutableListOf<OMReference<MerchVoucher>>()
            for (i in 0 until array.length()) {
                // Entries that are not objects are dropped, which means the resulting list can be
                // shorter than the JSON array.
                val reference = array.opt(i) as? JSONObject
                reference?.let {
                    // Each entry needs an "id" string, otherwise getString throws JSONException
                    // and the whole constructor fails.
                    val voucherId = reference.getString("id").uuidOrThrow
                    vouchers.add(
                        OMReference(voucherId, MerchVoucher::class.java)
                    )
                }
            }
            this.vouchers = vouchers
        } ?: run { this.vouchers = mutableListOf() }

        // Orders
        ordersCount = json.optInt("ordersCount", 0)
        json.optJSONArray("orders")?.let { array ->
            val orders = mutableListOf<OMReference<MerchOrder>>()
            for (i in 0 until array.length()) {
                val reference = array.opt(i) as? JSONObject
                reference?.let {
                    val orderId = reference.getString("id").uuidOrThrow
                    orders.add(
                        OMReference(orderId, MerchOrder::class.java)
                    )
                }
            }
            this.orders = orders
        } ?: run { this.orders = mutableListOf() }

        // List Sections
        json.optJSONArray("listSections")?.let { array ->
            val listSections = mutableListOf<OMReference<DcvListSection>>()
            for (i in 0 until array.length()) {
                val reference = array.opt(i) as? JSONObject
                reference?.let {
                    val listSectionId = reference.getString("id").uuidOrThrow
                    listSections.add(
                        OMReference(listSectionId, DcvListSection::class.java)
                    )
                }
            }
            this.listSections = listSections
        } ?: run { this.listSections = mutableListOf() }
        // This count is taken from its own key, so it can differ from the number of references
        // parsed just above.
        listSectionCount = json.optInt("listSectionCount", 0)
    }

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String
            get() = "merch_promotions"
    }

    var summary: String? = null
    var promoCode: String? = null
    var promoScope: PromoScope? = null
    var promoType: PromoType? = null
    var fundingMode: String? = null
    var visibility: PromoVisibility? = null
    var validFrom: Date? = null
    var validUntil: Date? = null
    var discountPercentage: Int = 0
    var discountValueCents: Int = 0
    var maximumDiscountValueCents: Int = 0
    var minimumLineItemsCents: Int = 0
    var minimumOrderCents: Int = 0
    var limitPerUser: Int = 0
    var maximumRedemptionCount: Int = 0

    /**
     * These are private and reached only through the get and set methods below; the set methods
     * store the caller's list itself.
     */
    private var vouchers: List<OMReference<MerchVoucher>> = mutableListOf()
    private var vouchersCount: Int = 0
    private var orders: List<OMReference<MerchOrder>> = mutableListOf()
    private var ordersCount: Int = 0

    /**
     * These implement Discoverable, and unlike vouchers and orders they are readable and writable
     * directly.
     */
    override var listSections: List<OMReference<DcvListSection>> = mutableListOf()
    override var listSectionCount: Int = 0

    fun getVouchers(): List<OMReference<MerchVoucher>> {
        return vouchers
    }

    fun setVouchers(value: MutableList<OMReference<MerchVoucher>>) {
        vouchers = value
    }

    fun getVouchersCount(): Int {
        return vouchersCount
    }

    fun setVouchersCount(value: Int) {
        vouchersCount = value
    }

    fun getOrders(): List<OMReference<MerchOrder>> {
        return orders
    }

    fun setOrders(value: MutableList<OMReference<MerchOrder>>) {
        orders = value
    }

    fun getOrdersCount(): Int {
        return ordersCount
    }

    fun setOrdersCount(value: Int) {
        ordersCount = value
    }

    override fun toJson(): JSONObject {
        // Null fields are written as JSONObject.NULL, so each key is always present, and enums are
        // written with .name, which is the form the constructor's valueOf reads back.
        val json = super.toJson()
            .put("summary", summary ?: JSONObject.NULL)
            .put("promoCode", promoCode ?: JSONObject.NULL)
            .put("promoScope", promoScope?.name ?: JSONObject.NULL)
            .put("promoType", promoType?.name ?: JSONObject.NULL)
            .put("fundingMode", fundingMode ?: JSONObject.NULL)
            .put("visibility", visibility?.name ?: JSONObject.NULL)
            .put("validFrom", validFrom?.iso8601Format ?: JSONObject.NULL)
            .put("validUntil", validUntil?.iso8601Format ?: JSONObject.NULL)
            .put("discountPercentage", discountPercentage)
            .put("discountValueCents", discountValueCents)
            .put("maximumDiscountValueCents", maximumDiscountValueCents)
            .put("minimumLineItemsCents", minimumLineItemsCents)
            .put("minimumOrderCents", minimumOrderCents)
            .put("limitPerUser", limitPerUser)
            .put("maximumRedemptionCount", maximumRedemptionCount)

        // Vouchers
        val vouchersArray = JSONArray()
        // The constructor reads back only each entry's "id" from these serialized references.
        vouchers.forEach { vouchersArray.put(it.toJson()) }
        json.put("vouchers", vouchersArray)
            .put("vouchersCount", vouchersCount)

        // Orders
        val ordersArray = JSONArray()
        orders.forEach { ordersArray.put(it.toJson()) }
        json.put("orders", ordersArray)
            .put("ordersCount", ordersCount)

        // List Sections
        val listSectionArray = JSONArray()
        // Empty lists still produce an empty array under their key rather than leaving the key
        // out.
        listSections.forEach { listSectionArray.put(it.toJson()) }
        json.put("listSections", listSectionArray)
            .put("listSectionCount", listSectionCount)


        return json
    }

    /**
     * Enum constants are stored by name, so renaming one makes existing JSON that uses the old
     * name throw on parsing.
     */
    enum class PromoVisibility {
        // Visible anytime in the discovery
        OPEN,
        // Only visible when the promo codes are matched
        MATCHING_PROMO_CODE
    }

    enum class PromoType {
        PERCENTAGE,
        FIXED_VALUE
    }

    /**
     * Like PromoType, this value is only read and written here, and nothing in this class applies
     * it to an amount.
     */
    enum class PromoScope {
        LINE_ITEMS,
        ORDER
    }
}

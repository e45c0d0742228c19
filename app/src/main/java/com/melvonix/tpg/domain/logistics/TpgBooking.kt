/*
 * Converts a booking record between a JSON object and typed fields. The JSON constructor reads
 * each key and `toJson` writes the same keys back, so a booking can round-trip. Linked records
 * such as the order, quotation, transporter and dispatch orders are held as `OMReference` values
 * built from just an "id" UUID and a target class. The companion object supplies the collection
 * path and a list of dotted include paths.
 */
package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.dateFromIso8601FormatOrNull
import com.melvonix.firmament.serialization.iso8601Format
import com.melvonix.firmament.serialization.putNullable
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.tpg.domain.merchantable.TpgOrder
import com.melvonix.tpg.domain.profiles.TpgProfile
import com.melvonix.tpg.domain.profiles.TpgTransporterProfile
import com.melvonix.tpg.domain.ratings.TpgRating
import com.melvonix.tpg.domain.transactions.TpgBookingPayment
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class TpgBooking : DomainObject {
    enum class BookingStatus {
        CONFIRMED,
        COMPLETED,
        CANCELLED;


        companion object {
            /**
             * `CONFIRMED` is the only status left out, so callers can test `status in
             * endedStatuses()` to find bookings that are no longer active.
             */
            fun endedStatuses(): List<BookingStatus> {
                return listOf(COMPLETED, CANCELLED)
            }
        }
    }

    var bookingStatus: BookingStatus? = null
    var dropoffCode: String? = null
    var pickupCode: String? = null
    var cancelledAt: Date? = null
    var cancellationReason: String? = null
    var completionDate: Date? = null
    var refundedAt: Date? = null
    var adminNotes: String? = null

    var dispatchOrders: MutableList<OMReference<TpgDispatchOrder>> = mutableListOf()
    var dispatchOrdersCount: Int = 0
    var dispatchOrdersPickupAt: Date? = null
    var dispatchOrdersDropoffAt: Date? = null
    var dispatchOrdersPickupCompleted: Boolean = false
    var dispatchOrdersDropoffCompleted: Boolean = false

    var order: OMReference<TpgOrder>? = null
    var quotation: OMReference<TpgQuotation>? = null
    var quotationRequest: OMReference<TpgQuotationRequest>? = null
    var transporterPayment: OMReference<TpgBookingPayment>? = null
    var cancelledBy: OMReference<TpgProfile>? = null
    var transporter: OMReference<TpgTransporterProfile>? = null
    var rating: OMReference<TpgRating>? = null

    constructor(json: JSONObject) : super(json) {
        // `getString` throws when the key is missing, and `valueOf` throws on any name outside the
        // three constants. So a successfully built booking always has a non-null status, even
        // though the property is nullable.
        this.bookingStatus = BookingStatus.valueOf(json.getString("bookingStatus"))
        this.dropoffCode = json.optStringOrNull("dropoffCode")
        this.pickupCode = json.optStringOrNull("pickupCode")
        // A missing or null key leaves the date null. Otherwise the string is handed to the ISO
        // 8601 parser, and `toJson` formats it back with the matching `iso8601Format`.
        this.cancelledAt = json.optStringOrNull("cancelledAt")?.let { it.dateFromIso8601FormatOrNull }
        this.cancellationReason = json.optStringOrNull("cancellationReason")
        this.completionDate = json.optStringOrNull("completionDate")?.let { it.dateFromIso8601FormatOrNull }
        this.refundedAt = json.optStringOrNull("refundedAt")?.let { it.dateFromIso8601FormatOrNull }
        this.adminNotes = json.optStringOrNull("adminNotes")
        // A missing array gives an empty list. Array elements that are not JSON objects are
        // skipped silently, but an object without a valid "id" throws. For example, `[{"id":u1},
        // "x", {"id":u2}]` yields two references.
        this.dispatchOrders = json.optJSONArray("dispatchOrders")?.let { arr ->
            val list = mutableListOf<OMReference<TpgDispatchOrder>>()
            for (i in 0 until arr.length()) {
                val ref = (arr.opt(i) as? JSONObject)?.let { o ->
                    OMReference(o.getString("id").uuidOrThrow, TpgDispatchOrder::class.java)
                }
                if (ref != null) list.add(ref)
            }
            list
        } ?: mutableListOf()
        // This count is read from its own key and not from `dispatchOrders.size`, so the two can
        // differ. For example, it stays 0 when the key is absent, even if the array holds entries.
        this.dispatchOrdersCount = json.optInt("dispatchOrdersCount", 0)
        this.dispatchOrdersPickupAt = json.optStringOrNull("dispatchOrdersPickupAt")?.let { it.dateFromIso8601FormatOrNull }
        this.dispatchOrdersDropoffAt = json.optStringOrNull("dispatchOrdersDropoffAt")?.let { it.dateFromIso8601FormatOrNull }
        this.dispatchOrdersPickupCompleted = json.optBoolean("dispatchOrdersPickupCompleted", false)
        this.dispatchOrdersDropoffCompleted = json.optBoolean("dispatchOrdersDropoffCompleted", false)
        // An absent key, or a value that is not an object, gives a null reference. A present
        // object whose "id" is missing or not a UUID throws, which aborts the whole constructor.
        this.order = json.optJSONObject("order")?.let { OMReference(it.getString("id").uuidOrThrow, TpgOrder::class.java) }
        this.quotation = json.optJSONObject("quotation")?.let { OMReference(it.getString("id").uuidOrThrow, TpgQuotation::class.java) }
        this.quotationRequest = json.optJSONObject("quotationRequest")?.let { OMReference(it.getString("id").uuidOrThrow, TpgQuotationRequest::class.java) }
        this.transporterPayment = json.optJSONObject("transporterPayment")?.let { OMReference(it.getString("id").uuidOrThrow, TpgBookingPayment::class.java) }
        this.cancelledBy = json.optJSONObject("cancelledBy")?.let { OMReference(it.getString("id").uuidOrThrow, TpgProfile::class.java) }
        this.transporter = json.optJSONObject("transporter")?.let { OMReference(it.getString("id").uuidOrThrow, TpgTransporterProfile::class.java) }
        this.rating = json.optJSONObject("rating")?.let { OMReference(it.getString("id").uuidOrThrow, TpgRating::class.java) }
    }

    /**
     * Keys mirror the constructor so that a parsed booking serializes back to the same shape. Null
     * properties go through `putNullable`, while the counts and flags are always written.
     */
    override fun toJson(): JSONObject {
        return super.toJson()
            .putNullable("bookingStatus", bookingStatus?.name)
            .putNullable("dropoffCode", dropoffCode)
            .putNullable("pickupCode", pickupCode)
            .putNullable("cancelledAt", cancelledAt?.let { it.iso8601Format })
            .putNullable("cancellationReason", cancellationReason)
            .putNullable("completionDate", completionDate?.let { it.iso8601Format })
            .putNullable("refundedAt", refundedAt?.let { it.iso8601Format })
            .putNullable("adminNotes", adminNotes)
            .put("dispatchOrders", JSONArray().apply {
                // The array is always emitted, even when empty. The constructor reads only "id"
                // from each element, so any extra fields that `OMReference.toJson` writes are
                // ignored on the way back in.
                dispatchOrders.forEach { put(it.toJson()) }
            })
            .put("dispatchOrdersCount", dispatchOrdersCount)
            .putNullable("dispatchOrdersPickupAt", dispatchOrdersPickupAt?.let { it.iso8601Format })
            .putNullable("dispatchOrdersDropoffAt", dispatchOrdersDropoffAt?.let { it.iso8601Format })
            .put("dispatchOrdersPickupCompleted", dispatchOrdersPickupCompleted)
            .put("dispatchOrdersDropoffCompleted", dispatchOrdersDropoffCompleted)
            .putNullable("order", order?.toJson())
            .putNullable("quotation", quotation?.toJson())
            .putNullable("quotationRequest", quotationRequest?.toJson())
            .putNullable("transporterPayment", transporterPayment?.toJson())
            .putNullable("cancelledBy", cancelledBy?.toJson())
            .putNullable("transporter", transporter?.toJson())
            .putNullable("rating", rating?.toJson())
    }

    /**
     * `path` names the remote collection used for this type under the sync protocol.
     */
    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "tpg_bookings"

        /**
         * Each entry is a dot-separated chain whose first segment is a reference key of this
         * class. For example, "quotationRequest.item.photos" walks from `quotationRequest` to its
         * item and then to that item's photos.
         */
        val defaultDeliveryIncludes = arrayOf(
            "quotationRequest",
            "quotation",
            "dispatchOrders",
            "dispatchOrders.driver",
            "dispatchOrders.vehicle",
            "quotationRequest.fromAddress",
            "quotationRequest.toAddress",
            "quotationRequest.item",
            "quotationRequest.item.photos",
            "quotation.company",
        )
    }
}

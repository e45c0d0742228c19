/*
 * Models a transporter's priced quote against a quotation request. A quote is built either fresh
 * from the request and the transporter profile, or rebuilt from JSON received elsewhere. toJson
 * writes the same keys the JSON constructor reads. Linked booking, request and company are held as
 * OMReference values keyed by id, not as embedded objects. Status and vehicle type are sealed
 * singletons mapped to and from fixed string codes.
 */
package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.dateFromIso8601FormatOrNull
import com.melvonix.firmament.serialization.iso8601Format
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.firmament.serialization.putNullable
import com.melvonix.tpg.domain.profiles.TpgTransporterProfile
import com.melvonix.tpg.packages.merchantable.Merchantable
import java.util.Date
import org.json.JSONObject

class TpgQuotation : Merchantable {
    /**
     * Supplies the path string that OMObjectProtocol.UniverseSyncSupporting requires for this
     * type.
     */
    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "tpg_quotations"
    }

    /**
     * Starts a new quote with status New, owned by the company's user. Booking, vehicle type,
     * dates and notes stay null until set. Currency defaults to "MYR" when not given.
     */
    constructor(quotationRequest: TpgQuotationRequest, company: TpgTransporterProfile, priceInCents: Int, currency: String = "MYR") : super(currency = currency, priceInCents = priceInCents) {
        this.ownerUuid = company.user.id
        this.permissions = 775
        // The superclass constructor has already run, so createdAt is set here, and a new quote
        // starts with modifiedAt equal to it.
        this.modifiedAt = this.createdAt
        this.quotationStatus = QuotationStatus.New
        this.quotationRequest = OMReference<TpgQuotationRequest>(quotationRequest)
        this.company = OMReference<TpgTransporterProfile>(company)
    }

    /**
     * priceInCents and currency are required: getInt and getString throw JSONException when either
     * is missing. Every other field falls back to null when it is absent or its code is not
     * recognised.
     */
    constructor(json: JSONObject) : super(json) {
        this.priceInCents = json.getInt("priceInCents")
        this.currency = json.getString("currency")

        this.quotationStatus = json.optStringOrNull("quotationStatus")?.let { QuotationStatus.withValue(it) }
        // Matches the stored code against each VehicleType in all by exact rawValue; a code not
        // found there yields null.
        this.vehicleType = json.optStringOrNull("vehicleType")?.let { rawValue -> VehicleType.all.find { it.rawValue == rawValue } }
        this.additionalInfo = json.optStringOrNull("additionalInfo")
        // Dates are read with the same ISO 8601 helpers that toJson uses to write them.
        this.dropoffDate = json.optString("dropoffDate").dateFromIso8601FormatOrNull
        this.pickupDate = json.optString("pickupDate").dateFromIso8601FormatOrNull
        this.validUntil = json.optString("validUntil").dateFromIso8601FormatOrNull
        this.acceptedAt = json.optString("acceptedAt").dateFromIso8601FormatOrNull
        this.lockUntil = json.optString("lockUntil").dateFromIso8601FormatOrNull

        // A nested reference object must carry a string "id" that parses as a UUID. Otherwise
        // getString or uuidOrThrow throws, and the whole construction fails rather than leaving
        // the field null.
        this.booking = json.optJSONObject("booking")?.let {
            val id = it.getString("id").uuidOrThrow
            OMReference<TpgBooking>(id, TpgBooking::class.java)
        }
        this.quotationRequest = json.optJSONObject("quotationRequest")?.let {
            val id = it.getString("id").uuidOrThrow
            OMReference<TpgQuotationRequest>(id, TpgQuotationRequest::class.java)
        }
        this.company = json.optJSONObject("company")?.let {
            val id = it.getString("id").uuidOrThrow
            OMReference<TpgTransporterProfile>(id, TpgTransporterProfile::class.java)
        }
    }

    /**
     * All fields are nullable because the JSON path may leave any of them unset.
     */
    var quotationStatus: QuotationStatus? = null
    var quotationRequest: OMReference<TpgQuotationRequest>? = null
    var company: OMReference<TpgTransporterProfile>? = null
    var vehicleType: VehicleType? = null
    var additionalInfo: String? = null
    var dropoffDate: Date? = null
    var pickupDate: Date? = null
    var validUntil: Date? = null
    var acceptedAt: Date? = null
    var lockUntil: Date? = null
    var booking: OMReference<TpgBooking>? = null

    /**
     * value is the wire code used in JSON, and title is the display text. Equality compares only
     * value, so any instance with the same code counts as equal.
     */
    sealed class QuotationStatus(val value: String, val title: String): Comparable<QuotationStatus> {
        object New : QuotationStatus("NEW", "New")
        object Accepted : QuotationStatus("ACCEPTED", "Accepted")
        object Rejected : QuotationStatus("REJECTED", "Rejected")
        object Cancelled : QuotationStatus("CANCELLED", "Cancelled")

        override fun toString(): String = this.value
        override fun compareTo(other: QuotationStatus): Int = 0
        override fun equals(other: Any?): Boolean = this.value == (other as? QuotationStatus)?.value


        companion object {
            /**
             * Maps a wire code back to its singleton; for example "ACCEPTED" gives Accepted, and
             * any other string gives null.
             */
            fun withValue(value: String) = when (value) {
                New.value -> New
                Accepted.value -> Accepted
                Rejected.value -> Rejected
                Cancelled.value -> Cancelled
                else -> null
            }
        }
    }

    /**
     * rawValue is the wire code, and it is case-sensitive. For example, FourByFour uses "4x4", not
     * an uppercase code.
     */
    sealed class VehicleType(val rawValue: String, val title: String) {
        object Car : VehicleType("CAR", "Car")
        object FourByFour : VehicleType("4x4", "4x4")
        object Van : VehicleType("VAN", "Van")
        object Lorry : VehicleType("LORRY", "Lorry")


        companion object {
            /**
             * The JSON constructor searches this list, so a new subtype missing from it reads back
             * as null.
             */
            val all = listOf(
                    Car,
                    FourByFour,
                    Van,
                    Lorry
            )
        }
    }

    /**
     * Optional scalars go through putNullable. References use JSONObject.put, which removes the
     * key instead of storing a value when the reference is null.
     */
    override fun toJson(): JSONObject {
        return super.toJson()
                .put("priceInCents", this.priceInCents)
                .put("currency", this.currency)
                .putNullable("quotationStatus", this.quotationStatus?.value)
                .putNullable("additionalInfo", this.additionalInfo)
                .putNullable("vehicleType", this.vehicleType?.rawValue)
                .putNullable("pickupDate", this.pickupDate?.iso8601Format)
                .putNullable("dropoffDate", this.dropoffDate?.iso8601Format)
                .putNullable("validUntil", this.validUntil?.iso8601Format)
                .putNullable("acceptedAt", this.acceptedAt?.iso8601Format)
                .putNullable("lockUntil", this.lockUntil?.iso8601Format)
                .put("booking", this.booking?.toJson())
                .put("quotationRequest", this.quotationRequest?.toJson())
                .put("company", this.company?.toJson())
    }
}

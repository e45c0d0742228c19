/*
 * Models a dispatch order as a DomainObject that moves to and from JSON. One constructor builds a
 * fresh order from a booking, the other rebuilds an order from JSON, and toJson writes the same
 * keys back. Scalar fields travel as strings and the two dates as ISO 8601 text. Each linked
 * object is an OMReference holding only an id and a class. Status and type are stored as typed
 * values but cross the JSON boundary as their string values, so valid values written by toJson
 * come back unchanged through the JSON constructor.
 */
package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.dateFromIso8601FormatOrNull
import com.melvonix.firmament.serialization.iso8601Format
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.tpg.domain.profiles.TpgDriverProfile
import com.melvonix.tpg.domain.profiles.Vehicle

import java.util.Date

import org.json.JSONObject

class TpgDispatchOrder : DomainObject {
    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path = "tpg_dispatch_orders"
    }

    /**
     * Each value is the exact wire string. The JSON constructor compares with ==, which is
     * case-sensitive, so "pickup" would leave dispatchType null.
     */
    enum class DispatchType(val value: String) {
        Pickup("PICKUP"),
        Dropoff("DROPOFF"),
        PickupAndDropoff("PICKUP_AND_DROPOFF")
    }

    /**
     * Statuses are singleton objects keyed by their value. Equality compares only that string, so
     * two DispatchStatus instances with the same value are equal. Unlike DispatchType, several
     * values contain a space rather than an underscore, e.g. "PICKED UP".
     */
    sealed class DispatchStatus(val value: String) : Comparable<DispatchStatus> {
        object Assigned : DispatchStatus(value = "ASSIGNED")
        object Completed : DispatchStatus(value = "COMPLETED")
        object Started : DispatchStatus(value = "STARTED")
        object PickedUp : DispatchStatus(value = "PICKED UP")
        object PickupFailed : DispatchStatus(value = "PICKUP FAILED")
        object DroppedOff : DispatchStatus(value = "DROPPED OFF")
        object DropoffFailed : DispatchStatus(value = "DROPOFF FAILED")

        override fun equals(other: Any?): Boolean {
            return (other as? DispatchStatus)?.value == value
        }

        override fun toString(): String {
            return value
        }

        override fun compareTo(other: DispatchStatus): Int {
            return 0
        }

        companion object {
            /**
             * Maps a wire string back to its singleton by exact match. Anything else, such as
             * "PICKED_UP" or "assigned", returns null rather than throwing.
             */
            fun withValue(value: String): DispatchStatus? {
                return when (value) {
                    DispatchStatus.Assigned.value -> DispatchStatus.Assigned
                    DispatchStatus.Completed.value -> DispatchStatus.Completed
                    DispatchStatus.Started.value -> DispatchStatus.Started
                    DispatchStatus.PickedUp.value -> DispatchStatus.PickedUp
                    DispatchStatus.PickupFailed.value -> DispatchStatus.PickupFailed
                    DispatchStatus.DroppedOff.value -> DispatchStatus.DroppedOff
                    DispatchStatus.DropoffFailed.value -> DispatchStatus.DropoffFailed
                    else -> null
                }
            }
        }
    }

    /**
     * All fields start null. The JSON constructor fills only those whose keys are present and
     * parse.
     */
    var dispatchType: DispatchType? = null
    var dispatchStatus: DispatchStatus? = null
    var booking: OMReference<TpgBooking>? = null
    var additionalInfo: String? = null
    var driverRemarks: String? = null
    var dropoffCode: String? = null
    var fromUnitNumber: String? = null
    var pickupCode: String? = null
    var toUnitNumber: String? = null
    var pickupAt: Date? = null
    var dropoffAt: Date? = null
    var dropoffConfirmationPhoto: OMReference<TpgConfirmationPhoto>? = null
    var fromAddress: OMReference<Address>? = null
    var driver: OMReference<TpgDriverProfile>? = null
    var vehicle: OMReference<Vehicle>? = null
    var pickupConfirmationPhoto: OMReference<TpgConfirmationPhoto>? = null
    var toAddress: OMReference<Address>? = null

    /**
     * Creates a new order in the Assigned state. Owner and group are copied from the booking's
     * loaded object, so if the reference has no actualObject both stay null.
     */
    constructor(dispatchType: DispatchType, booking: OMReference<TpgBooking>) : super() {
        this.dispatchType = dispatchType
        this.dispatchStatus = DispatchStatus.Assigned
        this.booking = booking
        this.ownerUuid = booking.actualObject?.ownerUuid
        this.groupUuid = booking.actualObject?.groupUuid
    }

    constructor(json: JSONObject) : super(json) {
        this.additionalInfo = json.optStringOrNull(key = "additionalInfo")

        // An unrecognised status string leaves dispatchStatus null instead of failing the whole
        // parse.
        val _dispatchStatus = json.optStringOrNull(key = "dispatchStatus")
        if (_dispatchStatus != null) {
            this.dispatchStatus = DispatchStatus.withValue(_dispatchStatus)
        }

        val _dispatchType = json.optStringOrNull(key = "dispatchType")
        if (_dispatchType != null) {
            this.dispatchType = DispatchType.values().find {
                it.value == _dispatchType
            }
        }

        this.driverRemarks = json.optStringOrNull(key = "driverRemarks")
        this.dropoffCode = json.optStringOrNull(key = "dropoffCode")
        this.fromUnitNumber = json.optStringOrNull(key = "fromUnitNumber")
        this.pickupCode = json.optStringOrNull(key = "pickupCode")
        this.toUnitNumber = json.optStringOrNull(key = "toUnitNumber")

        // A missing key leaves the date null. A present string is handed to
        // dateFromIso8601FormatOrNull.
        val _pickupAt = json.optStringOrNull(key = "pickupAt")
        this.pickupAt = if (_pickupAt != null) _pickupAt.dateFromIso8601FormatOrNull else null

        val _dropoffAt = json.optStringOrNull(key = "dropoffAt")
        this.dropoffAt = if (_dropoffAt != null) _dropoffAt.dateFromIso8601FormatOrNull else null

        // Each nested reference object must carry an "id" string; getString throws JSONException
        // if it is absent, and the text then goes through uuidOrThrow. Only the id and class are
        // kept, and the referenced object itself is not loaded here.
        this.booking = json.optJSONObject("booking")?.let {
            OMReference<TpgBooking>(id = it.getString("id").uuidOrThrow, `class` = TpgBooking::class.java)
        }
        this.dropoffConfirmationPhoto = json.optJSONObject("dropoffConfirmationPhoto")?.let {
            OMReference<TpgConfirmationPhoto>(id = it.getString("id").uuidOrThrow, `class` = TpgConfirmationPhoto::class.java)
        }
        this.fromAddress = json.optJSONObject("fromAddress")?.let {
            OMReference<Address>(id = it.getString("id").uuidOrThrow, `class` = Address::class.java)
        }
        this.driver = json.optJSONObject("driver")?.let {
            OMReference<TpgDriverProfile>(id = it.getString("id").uuidOrThrow, `class` = TpgDriverProfile::class.java)
        }
        this.vehicle = json.optJSONObject("vehicle")?.let {
            OMReference<Vehicle>(id = it.getString("id").uuidOrThrow, `class` = Vehicle::class.java)
        }
        this.pickupConfirmationPhoto = json.optJSONObject("pickupConfirmationPhoto")?.let {
            OMReference<TpgConfirmationPhoto>(id = it.getString("id").uuidOrThrow, `class` = TpgConfirmationPhoto::class.java)
        }
        this.toAddress = json.optJSONObject("toAddress")?.let {
            OMReference<Address>(id = it.getString("id").uuidOrThrow, `class` = Address::class.java)
        }
    }

    /**
     * Unset scalar fields are written as JSONObject.NULL, so the key stays present with a null
     * value.
     */
    override fun toJson(): JSONObject {
        val json = super.toJson()
        json.put("additionalInfo", this.additionalInfo ?: JSONObject.NULL)
        json.put("dispatchStatus", this.dispatchStatus?.value ?: JSONObject.NULL)
        json.put("dispatchType", this.dispatchType?.value ?: JSONObject.NULL)
        json.put("driverRemarks", this.driverRemarks ?: JSONObject.NULL)
        json.put("dropoffCode", this.dropoffCode ?: JSONObject.NULL)
        json.put("fromUnitNumber", this.fromUnitNumber ?: JSONObject.NULL)
        json.put("pickupCode", this.pickupCode ?: JSONObject.NULL)
        json.put("toUnitNumber", this.toUnitNumber ?: JSONObject.NULL)
        json.put("pickupAt", this.pickupAt?.iso8601Format ?: JSONObject.NULL)
        json.put("dropoffAt", this.dropoffAt?.iso8601Format ?: JSONObject.NULL)
        // References use put with a Kotlin null when unset, which org.json treats as removing the
        // key. An order with no driver therefore has no "driver" key at all rather than "driver":
        // null. The JSON constructor reads both forms as null, because optJSONObject returns null
        // for a missing key and for JSONObject.NULL.
        json.put("booking", this.booking?.toJson())
        json.put("dropoffConfirmationPhoto", this.dropoffConfirmationPhoto?.toJson())
        json.put("fromAddress", this.fromAddress?.toJson())
        json.put("driver", this.driver?.toJson())
        json.put("vehicle", this.vehicle?.toJson())
        json.put("pickupConfirmationPhoto", this.pickupConfirmationPhoto?.toJson())
        json.put("toAddress", this.toAddress?.toJson())

        return json
    }
}

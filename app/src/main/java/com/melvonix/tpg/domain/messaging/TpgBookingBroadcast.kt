/*
 * A broadcast tied to a booking. It adds an activity type and a booking reference to the
 * NotifBroadcast fields and syncs under its own "tpg_booking_broadcasts" path.
 */
package com.melvonix.tpg.domain.messaging

import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.tpg.domain.logistics.TpgBooking
import org.json.JSONObject

class TpgBookingBroadcast: NotifBroadcast {

    companion object: OMObjectProtocol.UniverseSyncSupporting {
        override val path = "tpg_booking_broadcasts"
    }

    val activityType: String
    val booking: OMReference<TpgBooking>

    constructor(json: JSONObject): super(json) {
        // Both added fields are required: a missing "activityType" or "booking" makes the
        // constructor throw.
        this.activityType = json.getString("activityType")
        this.booking = json.getJSONObject("booking").let {
            OMReference(it.getString("id").uuidOrThrow, TpgBooking::class.java)
        }
    }

    override fun toJson(): JSONObject {
        // The booking fields are added after the base broadcast keys.
        return super.toJson().put(
            "activityType", this.activityType
        ).put(
            "booking", this.booking.toJson()
        )
    }

}

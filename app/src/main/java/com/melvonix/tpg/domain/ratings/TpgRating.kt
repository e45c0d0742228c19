/*
 * Rating that also records the booking it belongs to. It is built either from a customer profile
 * and a booking, or from stored JSON. When written back, the booking reference is added to the
 * parent's JSON, and the companion supplies the sync path for these ratings.
 */
package com.melvonix.tpg.domain.ratings

import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.tpg.domain.logistics.TpgBooking
import com.melvonix.tpg.domain.profiles.TpgCustomerProfile
import com.melvonix.tpg.domain.profiles.TpgProfile
import com.melvonix.tpg.packages.ratings.Rateable
import com.melvonix.tpg.packages.ratings.SrrRating

import org.json.JSONObject

class TpgRating : SrrRating {

    constructor(submitter: TpgCustomerProfile, subject: Rateable, booking: OMReference<TpgBooking>, overallRating: Double) :
            super(submitter as TpgProfile, subject, overallRating) {
        this.booking = booking
    }

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "tpg_ratings"
    }

    /**
     * Declared lateinit, but each constructor assigns it, so reads after construction do not
     * throw.
     */
    lateinit var booking: OMReference<TpgBooking>

    constructor(json: JSONObject) : super(json) {
        // getJSONObject and getString throw if the booking or its id is missing, so stored ratings
        // must carry a booking.
        this.booking = OMReference(json.getJSONObject("booking").getString("id").uuidOrThrow, TpgBooking::class.java)
    }

    override fun toJson(): JSONObject {
        return super.toJson().put("booking", this.booking.toJson())
    }

}

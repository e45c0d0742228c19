/*
 * Links one quotation request to one transporter profile as a bookmark, held as two references.
 * Built from live objects, it wraps each in a reference. Built from JSON, it reads only each
 * reference's "id" and rebuilds the reference from that id and the target class. toJson adds both
 * references to the base fields under the same keys the JSON constructor reads, and the companion
 * supplies the path used for universe sync.
 */
package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.tpg.domain.profiles.TpgTransporterProfile

import java.util.UUID

import org.json.JSONObject

class TpgQuotationRequestTransporterBookmark : DomainObject {

    // Properties
    var quotationRequest: OMReference<TpgQuotationRequest>
    var transporterProfile: OMReference<TpgTransporterProfile>

    // Constructors
    constructor(quotationRequest: TpgQuotationRequest, transporterProfile: TpgTransporterProfile): super() {
        this.quotationRequest           = OMReference(quotationRequest)
        this.transporterProfile         = OMReference(transporterProfile)
    }
    /**
     * Each key must hold an object with an "id" string; org.json throws JSONException if either
     * key is missing.
     */
    constructor(json: JSONObject): super(json) {
        val quotationRequestId: UUID    = json.getJSONObject("quotationRequest").getString("id").uuidOrThrow
        this.quotationRequest           = OMReference(quotationRequestId, TpgQuotationRequest::class.java)
        val transporterProfileId: UUID  = json.getJSONObject("transporterProfile").getString("id").uuidOrThrow
        this.transporterProfile         = OMReference(transporterProfileId, TpgTransporterProfile::class.java)
    }

    // Class Companion
    companion object: OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "tpg_quotation_request_transporter_bookmarks"
    }

    // Convertibles
    override fun toJson(): JSONObject {
        return super.toJson()
            .put("quotationRequest", this.quotationRequest.toJson())
            .put("transporterProfile", this.transporterProfile.toJson())
    }
}

/*
 * Reads and writes a notification broadcast about a quotation request. It holds an activity type
 * string, a required reference to the request, and an optional reference to any domain object as
 * its subject. The companion supplies the path the object model uses for this type.
 */
package com.melvonix.tpg.domain.messaging

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.tpg.domain.logistics.TpgQuotationRequest
import org.json.JSONObject

class TpgQuotationRequestBroadcast : NotifBroadcast {

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path = "tpg_quotation_request_broadcasts"
    }

    val activityType: String
    val quotationRequest: OMReference<TpgQuotationRequest>
    val subject: OMReference<DomainObject>?

    constructor(json: JSONObject) : super(json) {
        this.activityType = json.getString("activityType")
        this.quotationRequest = json.getJSONObject("quotationRequest").let {
            OMReference(it.getString("id").uuidOrThrow, TpgQuotationRequest::class.java)
        }
        this.subject = json.optJSONObject("subject")?.let {
            OMReference(it.getString("id").uuidOrThrow, DomainObject::class.java)
        }
    }

    override fun toJson(): JSONObject = super.toJson().apply {
        put("activityType", activityType)
        put("quotationRequest", quotationRequest.toJson())
        // An absent subject is written as JSON null, so the key is always present. The
        // constructor's optJSONObject reads that back as null.
        put("subject", subject?.toJson() ?: JSONObject.NULL)
    }
}

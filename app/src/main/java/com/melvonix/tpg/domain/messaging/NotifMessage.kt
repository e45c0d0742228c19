/*
 * Models one recipient's copy of a broadcast, with its own body, read time and archive time. It
 * links to a required NotifBroadcast and an optional profile. The constructor parses the JSON and
 * toJson writes it back on top of DomainObject's JSON. The markAsRead extension sets lastReadAt
 * and clears it again if saving fails.
 */
package com.melvonix.tpg.domain.messaging

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.identity.OMProfile
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.dateFromIso8601FormatOrNull
import com.melvonix.firmament.serialization.iso8601Format
import com.melvonix.firmament.serialization.uuidOrThrow
import org.json.JSONObject
import java.util.Date

class NotifMessage: DomainObject {

    companion object: OMObjectProtocol.UniverseSyncSupporting {
        override val path = "notif_messages"
    }

    var body: String?
    var bodyHtml: String?
    var archivedAt: Date?
    var lastReadAt: Date?

    var profile: OMReference<OMProfile>? = null
    var broadcast: OMReference<NotifBroadcast>

    constructor(json: JSONObject): super(json) {
        this.body = json.optStringOrNull("body")
        this.bodyHtml = json.optStringOrNull("bodyHtml")
        // Dates use optString, not optStringOrNull, so the ISO parser is also called when the key
        // is missing.
        this.archivedAt = json.optString("archivedAt").dateFromIso8601FormatOrNull
        this.lastReadAt = json.optString("lastReadAt").dateFromIso8601FormatOrNull
        this.profile = json.optJSONObject("profile")?.let {
            OMReference(it.getString("id").uuidOrThrow, OMProfile::class.java)
        }
        // The broadcast link is mandatory: getJSONObject throws if "broadcast" is absent, so no
        // message exists without its broadcast.
        this.broadcast = json.getJSONObject("broadcast").let {
            OMReference(it.getString("id").uuidOrThrow, NotifBroadcast::class.java)
        }
    }

    override fun toJson(): JSONObject {
        return super.toJson().apply {
            put("body", body ?: JSONObject.NULL)
            put("bodyHtml", bodyHtml ?: JSONObject.NULL)
            // Null dates become explicit JSON null, so both date keys are always written.
            put("archivedAt", archivedAt?.iso8601Format ?: JSONObject.NULL)
            put("lastReadAt", lastReadAt?.iso8601Format ?: JSONObject.NULL)
            // A null profile removes the key instead of writing null.
            put("profile", profile?.toJson())
            put("broadcast", broadcast.toJson())
        }
    }

}

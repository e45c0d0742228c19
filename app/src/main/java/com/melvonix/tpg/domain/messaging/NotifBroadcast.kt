/*
 * Models a notification broadcast: its text content, an optional action URL, an optional target
 * profile and references to its per-recipient NotifMessage objects, plus a message count and the
 * latest read time. The constructor reads each field from a JSON object after DomainObject has
 * read its own fields, and toJson writes them back on top of the base JSON. The companion supplies
 * the "notif_broadcasts" sync path. The class is open, and TpgBookingBroadcast extends both
 * parsing and serialization.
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
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

open class NotifBroadcast : DomainObject {

    companion object: OMObjectProtocol.UniverseSyncSupporting {
        override val path = "notif_broadcasts"
    }

    var actionUrl: String?
    var bodyHtml: String?
    val body: String

    var targetProfile: OMReference<OMProfile>? = null
    var messages: MutableList<OMReference<NotifMessage>>
    var messagesCount: Int
    var messagesLatestReadAt: Date?

    constructor(json: JSONObject): super(json) {
        this.actionUrl = json.optStringOrNull("actionUrl")
        this.bodyHtml = json.optStringOrNull("bodyHtml")
        // Only body is required here: getString throws if the key is missing, so parsing fails for
        // such JSON.
        this.body = json.getString("body")
        this.targetProfile = json.optJSONObject("targetProfile")?.let {
            OMReference(it.getString("id").uuidOrThrow, OMProfile::class.java)
        }
        // A missing "messages" array gives an empty list, and entries that are not JSON objects
        // are dropped by mapNotNull. Each kept entry still needs an "id" string that parses as a
        // UUID, or uuidOrThrow throws.
        this.messages = json.optJSONArray("messages")?.let { messages ->
            (0 until messages.length()).mapNotNull {
                (messages.opt(it) as? JSONObject)?.let {
                    OMReference(it.getString("id").uuidOrThrow, NotifMessage::class.java)
                }
            }.toMutableList()
        } ?: ArrayList()
        // The count is read as stored, defaulting to 0, and is not derived from the messages list.
        // For example, JSON with two messages and no count yields 0.
        this.messagesCount = json.optInt("messagesCount", 0)
        this.messagesLatestReadAt = json.optStringOrNull("messagesLatestReadAt")?.let {
            it.dateFromIso8601FormatOrNull
        }
    }

    override fun toJson(): JSONObject {
        return super.toJson().apply {
            // Null text fields are written as explicit JSON null, so these keys are always
            // present.
            put("actionUrl", actionUrl ?: JSONObject.NULL)
            put("bodyHtml", bodyHtml ?: JSONObject.NULL)
            put("body", body)
            // With org.json, putting a Kotlin null removes the key, so a missing target profile or
            // read date is omitted rather than written as null.
            put("targetProfile", targetProfile?.toJson())
            put("messages", JSONArray().apply {
                messages.forEach {
                    put(it.toJson())
                }
            })
            put("messagesCount", messagesCount)
            put("messagesLatestReadAt", messagesLatestReadAt?.iso8601Format)
        }
    }

}

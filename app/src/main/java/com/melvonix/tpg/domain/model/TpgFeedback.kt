/*
 * Holds one feedback entry, with its body, name, email and optional sender profile reference,
 * which is built either from JSON or from values and written back to JSON by toJson.
 */
package com.melvonix.tpg.domain.model

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.tpg.domain.profiles.TpgProfile
import org.json.JSONObject

class TpgFeedback : DomainObject {

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path = "tpg_feedbacks"
    }

    var body: String?
    var name: String?
    var email: String?
    var sender: OMReference<TpgProfile>?

    constructor(json: JSONObject) : super(json) {
        this.body = json.optStringOrNull("body")
        this.email = json.optStringOrNull("email")
        this.name = json.optStringOrNull("name")
        this.sender = json.optJSONObject("sender")?.let {
            // getString throws JSONException when a present sender object lacks "id".
            OMReference(it.getString("id").uuidOrThrow, TpgProfile::class.java)
        }
    }

    constructor(
        body: String?,
        name: String? = null,
        email: String? = null,
        sender: OMReference<TpgProfile>
    ) {
        this.body = body
        this.email = email
        this.name = name
        this.sender = sender
    }

    override fun toJson() = super.toJson().apply {
        // Null text fields are written as JSONObject.NULL, so their keys stay present. A null
        // sender goes through put with null, which in org.json removes the key instead.
        put("body", body ?: JSONObject.NULL)
        put("email", email ?: JSONObject.NULL)
        put("name", name ?: JSONObject.NULL)
        put("sender", sender?.toJson())
    }
}

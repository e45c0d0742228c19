package com.melvonix.firmament.identity

import com.melvonix.firmament.installation.push.PushChannel
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow

import org.json.JSONArray
import org.json.JSONObject

open class OMGroup : Party {
    /**
     * A new group starts with an empty list. The JSON constructor sets null when "parties" is
     * absent.
     */
    var parties: MutableList<OMReference<Party>>? = mutableListOf()
    var pushChannel: OMReference<PushChannel>? = null

    constructor(title: String): super(title = title)

    /**
     * Builds the [OMGroup] based on the JSONObject supplied.
     *
     * @param json the json used to construct the [OMGroup] with
     *
     * @throws [DeserializationException] a [DeserializationException] is thrown if the conversion from json fails
     */
    constructor(json: JSONObject): super(json) {
        val partiesJson = json.optJSONArray("parties")

        this.parties = partiesJson?.let { arr ->
            return@let (0 until arr.length()).mapNotNull { idx ->
                val partyJson = arr.opt(idx) as? JSONObject

                return@mapNotNull partyJson?.let {
                    OMReference(partyJson.getString("id").uuidOrThrow, Party::class.java)
                }
            }.toMutableList()
        }

        val pushChannelJson = json.optJSONObject("pushChannel")
        this.pushChannel = pushChannelJson?.let {
            OMReference(pushChannelJson.getString("id").uuidOrThrow, PushChannel::class.java)
        }
    }

    /**
     * Get the JSONObject of this group.
     *
     * @return the JSON
     */
    override fun toJson(): JSONObject {
        // putOpt omits null values, so a null parties list or push channel produces no key at all.
        // A group read back then gets null, not an empty list.
        return super.toJson()
            .putOpt("parties", parties?.let { ls -> JSONArray().apply { ls.forEach { put(it.toJson()) } }})
            .putOpt("pushChannel", pushChannel?.toJson())
    }

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "groups"
    }
}

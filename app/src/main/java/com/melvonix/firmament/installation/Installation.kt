/*
 * Models a device installation as an object-model record that can be built fresh from device
 * defaults or rebuilt from JSON, then written back with toJson. The JSON constructor reads device,
 * identifier and lastLaunchedAt with getString, so a missing key throws, while the other fields
 * are optional. The user and each push channel are kept only as references pairing an id with a
 * type. The subscription extension functions mutate pushChannels and pushChannelsCount together,
 * and the companion supplies the "installations" path for universe sync.
 */
package com.melvonix.firmament.installation

import com.melvonix.firmament.identity.User
import com.melvonix.firmament.installation.push.PushChannel
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.dateFromIso8601OrThrow
import com.melvonix.firmament.serialization.iso8601Format
import com.melvonix.firmament.serialization.uuidOrThrow
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import java.util.Locale

class Installation : OMObject {
    /**
     * Defaults are evaluated on each call, so every instance built without an identifier gets a
     * new random UUID string and the current time as lastLaunchedAt; user stays null and
     * pushChannels empty.
     */
    constructor(device: String = android.os.Build.MODEL,
                identifier: String = java.util.UUID.randomUUID().toString(),
                lastLaunchedAt: Date = Date(),
                snsEndpointArn: String? = null,
                pushToken: String? = null): super() {
        this.device = device
        this.identifier = identifier
        this.lastLaunchedAt = lastLaunchedAt
        this.snsEndpointArn = snsEndpointArn
        this.pushToken = pushToken
        // Language is not a parameter: it always comes from the default locale at construction,
        // for example "en".
        this.language = Locale.getDefault().language
        this.pushChannelsCount = 0
    }

    constructor(json: JSONObject): super(json) {
        this.device = json.getString("device")
        this.identifier = json.getString("identifier")
        this.lastLaunchedAt = json.getString("lastLaunchedAt").dateFromIso8601OrThrow
        this.snsEndpointArn = json.optStringOrNull("snsEndpointArn")
        this.pushToken = json.optStringOrNull("pushToken")
        this.language = json.optStringOrNull("language")
        val userJson = json.optJSONObject("user")
        // Only the nested object's "id" is kept; the rest of the user JSON is dropped.
        this.user = if (userJson != null) OMReference(userJson.getString("id").uuidOrThrow, User::class.java) else null
        // The count is read on its own and defaults to 0, so it is not derived from the length of
        // the pushChannels array.
        this.pushChannelsCount = json.optInt("pushChannelsCount", 0)
        val pushChannelJsonArray = json.optJSONArray("pushChannels")
        if (pushChannelJsonArray != null) {
            val pushChannels: MutableList<OMReference<PushChannel>> = mutableListOf()
            for (index in 0 until pushChannelJsonArray.length()) {
                // Array entries that are not JSON objects are skipped silently, while an object
                // entry without "id" makes getString throw.
                val pushChannelJson = pushChannelJsonArray.opt(index) as? JSONObject
                if (pushChannelJson != null) {
                    pushChannels.add(OMReference(pushChannelJson.getString("id").uuidOrThrow, PushChannel::class.java))
                }
            }
            this.pushChannels.addAll(pushChannels)
        }
    }

    override fun toJson(): JSONObject {
        val channelJsonArray = JSONArray()
        for (pushChannel in pushChannels) {
            channelJsonArray.put(pushChannel.toJson())
        }

        return super.toJson()
                .put("device", this.device)
                .put("identifier", this.identifier)
                .put("lastLaunchedAt", this.lastLaunchedAt.iso8601Format)
                .put("snsEndpointArn", this.snsEndpointArn ?: JSONObject.NULL)
                .put("language", this.language ?: JSONObject.NULL)
                .put("pushToken", this.pushToken ?: JSONObject.NULL)
                .put("user", this.user?.toJson() ?: JSONObject.NULL)
                .put("pushChannels", channelJsonArray)
                .put("pushChannelsCount", this.pushChannelsCount)
    }

    companion object: OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "installations"
    }

    var device: String
    var identifier: String
    var lastLaunchedAt: Date
    var snsEndpointArn: String? = null
    var pushToken: String? = null
    var language: String? = null
    var user: OMReference<User>? = null
    /**
     * The list itself is fixed, but its contents are changed in place by the subscription
     * functions.
     */
    val pushChannels: MutableList<OMReference<PushChannel>> = mutableListOf()
    var pushChannelsCount: Int = 0
}

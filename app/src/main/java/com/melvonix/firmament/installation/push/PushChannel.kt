/*
 * Models a push channel as a synced object holding an optional topic ARN and an installation
 * counter. The title constructor sets the current user, if any, as owner. The JSON constructor
 * reads the same keys that toJson writes.
 */
package com.melvonix.firmament.installation.push

import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.universe.OMUniverse

import org.json.JSONException
import org.json.JSONObject

class PushChannel : OMObject {



    var topicArn: String? = null

    var installationCount: Int = 0

    constructor(title: String): super(
        title = title
    ) {
        this.installationCount = 0
        this.ownerUuid = OMUniverse.shared().currentUser?.user?.id
    }

    @Throws(JSONException::class)
    constructor(json: JSONObject): super(json) {
        // optString yields an empty string, not null, when the key is absent, so a missing
        // topicArn reads back as "".
        this.topicArn = json.optString("topicArn")
        this.installationCount = json.optInt("installationCount", 0)
    }

    override fun toJson(): JSONObject {
        // putOpt skips a null topicArn, so that key is omitted rather than written as null.
        return super
            .toJson()
            .putOpt("topicArn", topicArn)
            .put("installationCount", installationCount)
    }

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "push_channels"
    }
}

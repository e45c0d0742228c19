/*
 * Holds one record of the settings collection, reading a required key, optional strings and
 * optional build-number bounds from JSON at construction; toJson writes them back onto the base
 * object's JSON.
 */
package com.melvonix.firmament.setting

import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import org.json.JSONObject

/**
 * Firmament [OMObject] for the `settings` collection. Missing build numbers are read as `null`.
 */
class Setting(json: JSONObject) : OMObject(json) {

    /**
     * Throws if the record has no key, so such records cannot be built.
     */
    val key: String = json.getString("key")
    val value: String? = json.optStringOrNull("value")
    val platform: String? = json.optStringOrNull("platform")
    val environment: String? = json.optStringOrNull("environment")
    /**
     * Both a missing field and a stored -1 read as null, so a stored -1 is written back as JSON
     * null.
     */
    val minBuildNumber: Int? = json.optInt("minBuildNumber", -1).takeIf { it != -1 }
    val maxBuildNumber: Int? = json.optInt("maxBuildNumber", -1).takeIf { it != -1 }

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "settings"
    }

    override fun toJson(): JSONObject =
        super.toJson()
            .put("key", key)
            .put("value", value ?: JSONObject.NULL)
            .put("platform", platform ?: JSONObject.NULL)
            .put("environment", environment ?: JSONObject.NULL)
            .put("minBuildNumber", minBuildNumber ?: JSONObject.NULL)
            .put("maxBuildNumber", maxBuildNumber ?: JSONObject.NULL)
}

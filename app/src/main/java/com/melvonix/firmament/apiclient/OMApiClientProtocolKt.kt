@file:JvmName("OMApiClientProtocolKt")

package com.melvonix.firmament.apiclient

import org.json.JSONObject

/**
 * flatten JSON object
 *
 * @param jsonObject JSON fragment to flatten
 */
fun OMApiClientProtocol.flattenJson(jsonObject: JSONObject): JSONObject {
    // top-level ID and type fields
    val topLevelId = jsonObject.optString("id")
    // optString yields an empty string when id or type is absent.
    val topLevelType = jsonObject.optString("type")

    // remap attributes
    val attributes = jsonObject.optJSONObject("attributes") ?: JSONObject()

    // Parsing a string copy keeps the puts below from changing the caller's attributes object.
    val objectJson = JSONObject(attributes.toString())

    // add omitted id, type
    objectJson.putOpt("id", topLevelId)
    // id and type overwrite same-named attributes; relationship keys written later overwrite both.
    objectJson.putOpt("type", topLevelType)

    // merge relationships in the spec
    jsonObject.optJSONObject("relationships")?.let { rel ->
        rel.keys().forEach { relKey ->
            val relationshipData = rel.optJSONObject(relKey)?.opt("data")
            // Relationships without a data member are left out.
            if (relationshipData != null) {
                objectJson.put(relKey, relationshipData)
            }
        }
    }

    return objectJson
}

package com.melvonix.firmament.json

import com.melvonix.firmament.universe.OMUniverse

import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Transforms a JSON Array to an array.
 * Only non-null values are kept.
 */
inline fun <reified T> JSONArray.mapNotNull(
    operation: (index: Int, value: Any?) -> T?
): Array<T> {
    val list = mutableListOf<T>()
    for (i in 0 until this.length()) {
        // Results that are null are dropped, so the output can be shorter than the array and its
        // positions may not match the source indices.
        val result = operation(i, this.opt(i))
        if (result != null) {
            list.add(result)
        }
    }
    return list.toTypedArray()
}

/**
 * Loop over all the keys in a JSONObject
 */
inline fun JSONObject.forEachKey(operation: (String) -> Unit) {
    for (key in this.keys()) {
        operation(key)
    }
}

/**
 * Returns null if the key has null value.
 * Otherwise, return as optInt().
 */
fun JSONObject.optIntOrNull(key: String): Int? {
    // A missing key also counts as null. A present value that is not a number still gives optInt's
    // default of 0.
    return if(this.isNull(key)) null else this.optInt(key)
}

/**
 * Returns null if the key has null value.
 * Otherwise, return as optLong().
 */
fun JSONObject.optLongOrNull(key: String): Long? {
    return if(this.isNull(key)) null else this.optLong(key)
}

/**
 * Returns null if the key has null value.
 * Otherwise, return as optDouble().
 */
fun JSONObject.optDoubleOrNull(key: String): Double? {
    return if(this.isNull(key)) null else this.optDouble(key)
}

/**
 * Returns null if the key has null value.
 * Otherwise, return as optBoolean().
 */
fun JSONObject.optBooleanOrNull(key: String): Boolean? {
    return if(this.isNull(key)) null else this.optBoolean(key)
}

/**
 * Returns null if the key has null value.
 * Otherwise, return as optString().
 */
fun JSONObject.optStringOrNull(key: String): String? {
    return if(this.isNull(key)) null else this.optString(key)
}

/**
 * Returns null if the key has null value.
 * Otherwise, return as optJSONObject().
 */
fun JSONObject.optObjectOrNull(key: String): JSONObject? {
    return if(this.isNull(key)) null else this.optJSONObject(key)
}

/**
 * Returns null if the key has null value.
 * Otherwise, return as optJSONArray().
 */
fun JSONObject.optArrayOrNull(key: String): JSONArray? {
    return if(this.isNull(key)) null else this.optJSONArray(key)
}

/**
 * Returns a JsonApi resource object (create an attributes object from the values/array,
 * and add a relationships object from the objects/array of objects).
 */
@Throws(JSONException::class)
fun JSONObject.getJsonApiObject(): JSONObject {

    val jsonApi = JSONObject()
    val attributes = JSONObject()
    val relationships = JSONObject()

    this.forEachKey { key ->
        val value = this.opt(key)
        when {
            // Only type and id sit at the top level of the resource; everything else goes into
            // attributes or relationships.
            key == "type" || key == "id" -> {
                jsonApi.put(key, value)
            }
            // Any nested object is treated as a related resource, never as an attribute.
            value is JSONObject -> {
                relationships.put(key, JSONObject().put("data", value))
            }
            value is JSONArray -> {
                // Only the first element is checked. An empty array, or one starting with a
                // non-object, is kept as a plain attribute.
                if (value.optJSONObject(0) != null) {
                    // Value is an array of objects
                    relationships.put(key, JSONObject().put("data", value))
                } else {
                    attributes.put(key, value)
                }
            }
            value is Array<*> -> {
                attributes.put(key, JSONArray(value))
            }
            value is List<*> -> {
                attributes.put(key, JSONArray(value.toTypedArray()))
            }
            else -> {
                attributes.put(key, value)
            }
        }
    }

    // Both sections are always present, even when empty.
    jsonApi
        .put("attributes", attributes)
        .put("relationships", relationships)

    return jsonApi
}

/**
 * Returns a JsonApi document (a JsonApiObject with an included object containing the rawData of the objects associated).
 */
fun JSONObject.getJsonApiDocument(): JSONObject {

    val jsonApiObject = this.getJsonApiObject()

    val includedIds = mutableListOf<UUID>()
    val included = JSONArray()

    jsonApiObject.optJSONObject("relationships")?.let { relationships ->
        relationships.keys().forEach { relationshipKey ->

            val relationship = relationships.opt(relationshipKey) as? JSONObject
            when (val data = relationship?.opt("data")) {
                is JSONObject -> {
                    val id = (data.optString("id") ?: "")
                    // A related object whose id is missing or is not a UUID makes UUID.fromString
                    // throw IllegalArgumentException, which is not caught here.
                    includedIds.add(UUID.fromString(id))
                }
                is JSONArray -> {
                    includedIds.addAll(data.mapNotNull { _, value ->
                        val jsonObject = value as? JSONObject
                        val id = (jsonObject?.optString("id") ?: "")
                        try { UUID.fromString(id) } catch (exception: IllegalArgumentException) { null }
                    })
                }
            }
        }
    }

    includedIds.forEach { includedId ->
        val rawData = try {
            // Unknown ids give "", which JSONObject rejects below, so that object is skipped
            // rather than failing the document.
            OMUniverse.shared().rawData(includedId) ?: ""
        } catch (exception: JSONException) {
            ""
        }
        try {
            val json = JSONObject(rawData)
            // Objects explicitly marked as not inserted are left out
            if(!json.has("isInserted") || json.getBoolean("isInserted")) {
                included.put(json.getJsonApiObject())
            }
        } catch (exception: JSONException) {}
    }

    return JSONObject()
        .put("data", jsonApiObject)
        .put("included", included)

}

/**
 * Returns a JsonApi document whose data is the array of JsonApi objects built from each object of the array.
 */
fun JSONArray.getJsonApiDocument(): JSONObject {

    val data = JSONArray()
    for (i in 0 until this.length()) {
        // Each element is converted on its own. Unlike the object version, no included list is
        // built.
        data.put(this.optJSONObject(i)?.getJsonApiObject())
    }

    return JSONObject()
        .put("data", data)
}

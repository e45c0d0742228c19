package com.melvonix.firmament.serialization

import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMReference
import org.json.JSONArray
import org.json.JSONObject

inline fun <reified T> JSONArray.toSet(): Set<T> {
    // A hash set collapses duplicates and drops the array order.
    val set = hashSetOf<T>()
    for (index in 0 until this.length()) {
        if (!this.isNull(index)) {
            // JSON null entries are skipped. Getters throw JSONException for an entry that cannot
            // be read as T. For other types, entries not of type T are silently dropped.
            val value = when (T::class) {
                Int::class -> this.getInt(index)
                Double::class -> this.getDouble(index)
                Long::class -> this.getLong(index)
                Boolean::class -> this.getBoolean(index)
                String::class -> this.getString(index)
                JSONObject::class -> this.getJSONObject(index)
                else -> this.get(index) as? T
            }

            if (value != null) {
                set.add(value as T)
            }
        }
    }
    return set.toSet()
}

inline fun <reified T> JSONArray.toList(): List<T> {
    val list = mutableListOf<T>()
    for (index in 0 until this.length()) {
        if (!this.isNull(index)) {
            val value = when (T::class) {
                Int::class -> this.getInt(index)
                Double::class -> this.getDouble(index)
                Long::class -> this.getLong(index)
                Boolean::class -> this.getBoolean(index)
                String::class -> this.getString(index)
                JSONObject::class -> this.getJSONObject(index)
                else -> this.get(index) as? T
            }

            if (value != null) {
                list.add(value as T)
            }
        }
    }
    return list.toList()
}

/**
 * Convenience method to return an [OMReference] object from a [JSONObject] id reference.
 * @param T: the generic OMObject type
 * @return [OMReference] the typed reference
 */
inline fun <reified T: OMObject> JSONObject.toTypedReference(): OMReference<T> {
    // Throws JSONException when "id" is missing and IllegalArgumentException when it is not a
    // UUID.
    val referenceId = this.getString("id").uuidOrThrow
    return OMReference(referenceId, T::class.java)
}

/**
 * Returns a [List] of [OMReference] objects from the [JSONObject] entries of a [JSONArray]
 * @param T: the generic OMObject type
 * @return [List] of typed references
 */
inline fun <reified T: OMObject> JSONArray.toTypedReferenceList(): List<OMReference<T>> {
    val typedOMReferences = mutableListOf<OMReference<T>>()
    for (index in 0 until this.length()) {
        // Entries that are not objects are skipped, but an object with a missing or malformed "id"
        // still throws.
        val jsonObject = this.opt(index) as? JSONObject
        val referenceId = jsonObject?.getString("id")?.uuidOrThrow
        val typedReference = referenceId?.let { OMReference(it, T::class.java) }
        if (typedReference != null) {
            typedOMReferences.add(typedReference)
        }
    }
    return typedOMReferences.toTypedArray().toMutableList()
}

/**
 * Returns an [OMReference] object from a [String] id in the [JSONObject]
 * @param name the key mapping to the id [String]
 * @param T: the generic OMObject type
 * @return [OMReference] the typed reference
 */
inline fun <reified T: OMObject> JSONObject.getTypedReference(name: String): OMReference<T> {
    val jsonObject = this.getJSONObject(name)
    return OMReference(jsonObject.getString("id").uuidOrThrow, T::class.java)
}

/**
 * Returns an [OMReference] object from a nullable [String] id in the [JSONObject].
 * @param name the key mapping to the id [String]
 * @param T: the generic OMObject type
 * @return [OMReference] the typed reference, or `null` if it is missing or its id is not a valid UUID
 */
inline fun <reified T: OMObject> JSONObject.optTypedReference(name: String): OMReference<T>? {
    val jsonObject = this.optJSONObject(name)
    // Unlike getTypedReference, a missing object, missing id or malformed id all give null instead
    // of throwing.
    return jsonObject?.optStringOrNull("id")?.uuidOrNull?.let { OMReference(it, T::class.java) }
}

/**
 * Convenience method to return a [List] of [OMReference] objects from a [JSONArray] of id references.
 * @param name The key name mapping to the [JSONArray] value
 * @param T: the generic OMObject type
 * @return [List] of typed references, empty if the array is missing
 */
inline fun <reified T: OMObject> JSONObject.optTypedReferenceList(name: String): List<OMReference<T>> {
    val jsonArray = this.optJSONArray(name)
    // A missing or non-array value gives an empty list. Bad ids inside a present array still
    // throw.
    return if (jsonArray != null) {
        jsonArray.toTypedReferenceList()
    } else {
        mutableListOf()
    }
}

/**
 * Returns a [JSONArray] holding the JSON of each [OMReference] in a nullable [List]
 * @param T: the generic OMObject type
 * @return [JSONArray] of the references, empty if the list is `null`
 */
fun <T: OMObject> List<OMReference<T>>?.toJson() : JSONArray {
    val typedReferenceList = JSONArray()
    // A null list gives an empty JSON array, not JSON null.
    this?.forEach { typedReferenceList.put(it.toJson()) }
    return typedReferenceList
}

/**
 * Puts [value] under [name], or [JSONObject.NULL] when [value] is `null`.
 * @param name The key to put the value under
 * @param value The value to put into the [JSONObject]
 * @return[JSONObject] object
 */
fun JSONObject.putNullable(name: String, value: Any?): JSONObject {
    // In org.json, putting a plain null removes the key. JSONObject.NULL keeps the key with an
    // explicit null.
    return this.put(name, value ?: JSONObject.NULL)
}

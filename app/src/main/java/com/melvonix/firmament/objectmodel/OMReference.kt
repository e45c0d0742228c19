/*
 * Acts as a lazily resolved handle to an OMObject identified by UUID. Equality with another
 * reference, hashing and ordering all use only that id. The constructors taking a class or an
 * object also record the API path and the target class, which actualObject and load rely on.
 * actualObject finds the object in the shared OMUniverse and caches it. load fetches it through
 * the API client, touches every deserialised object in the universe, then passes the first one to
 * the completion callback.
 */
package com.melvonix.firmament.objectmodel

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.UrlQueryItem
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.universe.DeserializationException
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject
import java.util.UUID
import kotlin.reflect.KProperty1

class OMReference<T : OMObject> private constructor(override var id: UUID) : OMObjectProtocol, OMObjectProtocol.UniverseSyncSupporting, Comparable<OMReference<T>> {
    /**
     * Cache filled by actualObject; a failed lookup leaves it null, so the next read searches the
     * universe again.
     */
    private var _actualObject: T? = null

    override lateinit var objectType: String

    override lateinit var path: String

    private lateinit var objectTypeClass: Class<out T>

    constructor(id: UUID, objectType: String) : this(id) {
        this.objectType = objectType
    }

    /**
     * objectType becomes the class's simple name, for example a class Folder gives "Folder".
     */
    constructor(id: UUID, `class`: Class<out T>) : this(id, `class`.simpleName ?: "") {
        // The referenced type's companion object supplies the API path
        this.path = (`class`.getDeclaredField("Companion").get(null) as OMObjectProtocol.UniverseSyncSupporting).path
        this.objectTypeClass = `class`
    }

    /**
     * Only the class and object constructors set path and objectTypeClass; load needs them, and
     * without them actualObject stays null.
     */
    constructor(`object`: T) : this(`object`.id, `object`.javaClass)

    override fun equals(other: Any?): Boolean {
        // The type argument and objectType are ignored, so references with the same id are equal
        // even when typed differently.
        if (other is OMReference<*>) return id == other.id
        return super.equals(other)
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun compareTo(other: OMReference<T>): Int {
        return id.compareTo(other.id)
    }

    val actualObject: T?
        get() {
            // With only the id and type-name constructor, objectTypeClass is never set, so this
            // always returns null.
            if (null == _actualObject && ::objectTypeClass.isInitialized) {
                _actualObject = OMUniverse.shared().find(id, objectTypeClass)
            }
            return _actualObject
        }

    override fun toJson(): JSONObject {
        val obj = JSONObject()
                .put("id", id.toString())
                .put("type", objectType)
        // Reading actualObject here may trigger the universe lookup; if it resolves, the object's
        // own objectType overwrites the stored one.
        actualObject?.let {
            obj.put("type", it.objectType)
        }
        return obj
    }

    fun load(include: Array<out KProperty1<T, *>> = emptyArray(), completion: ((T?, Exception?) -> Unit)? = null) {
        // For example, properties name and owner give "name,owner"; an empty array gives an empty
        // include value.
        val query: String = include.joinToString(",", transform = { it.name })
        val path = ClientPath("${this.path}/${id.toString().lowercase()}", arrayOf(UrlQueryItem("include", query)))
        // If the universe has no apiClient, nothing is sent and completion is never called.
        OMUniverse.shared().apiClient?.send(RequestMethod.GET, path) { data: JSONObject?, e ->
            if (e != null || data == null) {
                completion?.invoke(null, e)
            }
            else {
                try {
                    val objects = OMUniverse.shared().apiClient?.objectsFromResponse(objectTypeClass, data)
                    objects?.forEach { OMUniverse.shared().touch(it) }
                    // Only the first deserialised object is returned; an empty or null list yields
                    // null with no error.
                    completion?.invoke(objects?.firstOrNull(), null)
                }
                catch (e: DeserializationException) {
                    completion?.invoke(null, e)
                }
            }
        }
    }

    override fun toString(): String {
        return "$id"
    }

    sealed class ReferenceError(override val message: String) : Exception(message) {
        /**
         * The message names both the type and the id.
         */
        internal data class LoadError(val id: UUID, val objectType: String):
            ReferenceError("Failed to load $objectType with ID \"$id\".")
    }
}

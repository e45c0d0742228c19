/*
 * Base class for persisted model objects: it converts itself to and from JSON and turns save and
 * delete calls into commands queued on the shared CommandManager. The JSON constructor and toJson
 * use the same keys, so parse can rebuild a subclass from toJson output by calling that subclass's
 * JSONObject constructor through reflection. The isInserted flag decides whether save creates or
 * updates, and write permission is checked before update or delete commands are queued.
 */
package com.melvonix.firmament.objectmodel

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.crud.CreateCommand
import com.melvonix.firmament.crud.DeleteCommand
import com.melvonix.firmament.crud.UpdateCommand
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.permissions.permissions
import com.melvonix.firmament.searchable.Searchable
import com.melvonix.firmament.serialization.dateFromIso8601FormatOrNull
import com.melvonix.firmament.serialization.dateFromIso8601OrThrow
import com.melvonix.firmament.serialization.iso8601Format
import com.melvonix.firmament.serialization.uuidOrNull
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.firmament.universe.DeserializationException
import com.melvonix.firmament.universe.OMUniverse
import kotlin.reflect.KProperty1
import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.InvocationTargetException
import java.util.Date
import java.util.UUID

/**
 * New objects get a random id and a permissions value of 755. The owner is the universe's current
 * user id, or null when there is no current user.
 */
abstract class OMObject(id: UUID = UUID.randomUUID(), var title: String? = null, var slug: String? = null, var createdAt: Date = Date(), var modifiedAt: Date? = null, var ownerUuid: UUID? = OMUniverse.shared().currentUser?.user?.id, var groupUuid: UUID? = null, var permissions: Int = 755) : OMObjectProtocol, Searchable {

    override val searchableAttributes: Array<KProperty1<*, *>> = arrayOf(OMObject::title)
    override var id: UUID = id
    /**
     * Falls back to "_object" when the class has no simple name, as for anonymous classes. The
     * JSON constructor replaces it with the title-cased "type" value, so "user_profile" becomes
     * "UserProfile".
     */
    override var objectType: String = this::class.simpleName ?: "_object"
    /**
     * False for objects built in memory, which makes save issue a create rather than an update.
     */
    internal var isInserted = false
    internal var hasChanges = true

    //
    // Universe
    //
    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "_objects"

        /**
         * Requires T to declare a public constructor taking one JSONObject. An exception thrown
         * inside that constructor is rethrown as DeserializationException.
         */
        fun <T : OMObject>parse(json: JSONObject, expectedType: Class<T>): T {
            try {
                return expectedType.getConstructor(JSONObject::class.java).newInstance(json)
                        ?: throw DeserializationException("Unable to construct T with JSON")
            } catch (e: InvocationTargetException) {
                throw DeserializationException("Unable to construct T with JSON")
            }
        }
    }

    //
    // Serializable
    //
    @Throws(JSONException::class)
    constructor(json: JSONObject) : this(
            json.getString("id").uuidOrThrow,
            json.optStringOrNull("title"),
            json.optStringOrNull("slug"),
            json.getString("createdAt").dateFromIso8601OrThrow,
            json.optStringOrNull("modifiedAt").dateFromIso8601FormatOrNull,
            json.optStringOrNull("ownerUuid")?.let { it.uuidOrNull },
            json.optStringOrNull("groupUuid")?.let { it.uuidOrNull },
            json.getInt("permissions")) {

        objectType = getTitleCase(json.getString("type"))
        // Missing flags default to inserted and unchanged, so JSON without them is read as an
        // already stored object.
        isInserted = if (json.has("isInserted")) json.getBoolean("isInserted") else true
        hasChanges = if (json.has("hasChanges")) json.getBoolean("hasChanges") else false
    }

    override fun toJson(): JSONObject {
        val json = JSONObject(mapOf(
                "id" to id.toString(),
                "type" to objectType,
                "createdAt" to this.createdAt.iso8601Format,
                "permissions" to permissions,
                "isInserted" to isInserted,
                "hasChanges" to hasChanges

        ))

        // Null optional fields are written as JSONObject.NULL so their keys stay present in the
        // output.
        json.put("title", title ?: JSONObject.NULL)
        json.put("slug", slug ?: JSONObject.NULL)
        json.put("modifiedAt", modifiedAt?.let { it.iso8601Format } ?: JSONObject.NULL)
        json.put("ownerUuid", ownerUuid?.let { it.toString() } ?: JSONObject.NULL)
        json.put("groupUuid", groupUuid?.let { it.toString() } ?: JSONObject.NULL)
        return json
    }

    //
    // CRUD
    //
    protected fun create(completion: ((omObject: OMObject?, error: Exception?) -> Unit)? = null) {
        // If building the create command throws Permissions.ExecuteException, nothing is queued
        // and the completion receives this object with that error.
        try {
            val command = CreateCommand<OMObject>(this, completion)
            CommandManager.shared.addToQueue(command)
        } catch (e: Permissions.ExecuteException) {
            completion?.invoke(this, e)
        }

    }

    protected fun update(completion: ((omObject: OMObject?, error: Exception?) -> Unit)? = null) {
        val command = UpdateCommand<OMObject>(this, completion)
        // The command is built before the write check but is only queued when canWrite holds.
        // Otherwise the completion gets Permissions.WriteException.
        if (this.permissions().canWrite) {
            CommandManager.shared.addToQueue(command)
        } else {
            completion?.invoke(this, Permissions.WriteException)
        }
    }

    fun save(completion: ((omObject: OMObject?, error: Exception?) -> Unit)? = null) {
        if (!this.isInserted) {
            this.create(completion)
        } else {
            this.update(completion)
        }
    }

    /**
     * Uses the same write check as update, whatever the value of isInserted.
     */
    fun delete(completion: ((omObject: OMObject?, error: Exception?) -> Unit)? = null) {
        val command = DeleteCommand<OMObject>(this, completion)
        if (this.permissions().canWrite) {
            CommandManager.shared.addToQueue(command)
        } else {
            completion?.invoke(this, Permissions.WriteException)
        }
    }


}

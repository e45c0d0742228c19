/*
 * Turns realtime socket events into typed commands for one OMObject subclass and passes them to a
 * handler supplied by the caller. listen builds socketEventHandler, which reads the event's
 * "command" object and rebuilds a DeleteCommand, a Create/UpdateCommand or a generic OMCommand
 * from flattened JSON. It then drops types the caller did not ask for, and either delivers the
 * command at once or first re-fetches the receiver by id with includes and filter predicates
 * applied. The include and where methods only add to lists that are read when each event arrives,
 * so anything added after listen still applies.
 */
package com.melvonix.firmament.realtimeapi

import android.util.Log
import com.melvonix.firmament.apiclient.flattenJson
import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.crud.CreateCommand
import com.melvonix.firmament.crud.DeleteCommand
import com.melvonix.firmament.crud.Filter
import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.crud.UpdateCommand
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.universe.DeserializationException
import com.melvonix.firmament.universe.OMUniverse
import io.socket.emitter.Emitter
import org.json.JSONObject
import java.util.Locale
import kotlin.reflect.KProperty1

class OMRealtimeSubscription<ReceiverType : OMObject>(private val subject: Class<ReceiverType>) {
    /**
     * Only checked for null here: unsubscribe calls the realtime client only when this is set.
     */
    internal var socketHandler: Emitter.Listener? = null
    internal var socketEventHandler: ((JSONObject?) -> Unit)? = null
    /**
     * listen registers with the realtime client only if this room name is already set when it
     * runs.
     */
    internal var socketRoomName: String? = null
    private var handler: ((OMCommand<ReceiverType>) -> Unit)? = null
    internal var errorHandler: ((Exception) -> Unit)? = null
    /**
     * Predicates are combined with AND when an event is delivered, so an object must pass every
     * entry.
     */
    private var filterFunctions: MutableList<(ReceiverType) -> Boolean> = mutableListOf()
    /**
     * Relationship names for the re-fetch query; a non-empty list forces that fetch even when
     * there are no filters.
     */
    private var includeQuery: MutableList<String> = mutableListOf()

    /**
     * An empty commandTypes accepts every command type. Calling listen again replaces both the
     * handler and the event closure.
     */
    fun listen(vararg commandTypes: Class<out OMCommand<ReceiverType>> = arrayOf(), handler: ((OMCommand<ReceiverType>) -> Unit)? = null): OMRealtimeSubscription<ReceiverType> {
        this.handler = handler

        this.socketEventHandler = socketEventHandler@{ json ->
            if (json == null) {
                return@socketEventHandler
            }

            // A missing command object, type string or API client drops the event without
            // reporting anything.
            val commandJson = json.optJSONObject("command") ?: return@socketEventHandler
            val commandType = commandJson.optStringOrNull("type") ?: return@socketEventHandler
            val apiClient = OMUniverse.shared().apiClient ?: return@socketEventHandler

            // Flatten the JSON payload before going further
            val flattenJson = apiClient.flattenJson(commandJson) ?: return@socketEventHandler

            // Each branch reads its payload from a different place: deletes from "receiver",
            // creates and updates from "result", and anything else from the flattened command
            // itself.
            val command: OMCommand<ReceiverType>? = when (commandType) {
                "om_delete" -> {
                    // This is a first, coarse check: a delete is skipped when DeleteCommand is not
                    // among the requested classes.
                    if (commandTypes.isNotEmpty() && !commandTypes.any { it == DeleteCommand::class.java }) {
                        return@socketEventHandler
                    }

                    val receiverJson = json.optJSONObject("receiver")
                    // Flatten the JSON payload before going further
                    val flattenReceiver = receiverJson?.let { OMUniverse.shared().apiClient?.flattenJson(it) }
                    // A missing or unflattenable receiver yields a null command, and the event is
                    // dropped further down.
                    if (flattenReceiver == null) {
                        null
                    } else {
                        try {
                            val triggerObject = OMObject.parse(flattenReceiver, this.subject)
                            DeleteCommand(triggerObject)
                        } catch(e: DeserializationException) {
                            Log.e("OMRealtimeSubscription", "Failed to deserialize receiver for $commandType command due to error: ${e.localizedMessage}")
                            null
                        }
                    }
                }
                "om_create", "om_update" -> {
                    if (commandTypes.isNotEmpty() && !commandTypes.any { it == CreateCommand::class.java || it == UpdateCommand::class.java }) {
                        return@socketEventHandler
                    }

                    val resultJson = json.optJSONObject("result") ?: return@socketEventHandler
                    try {
                        // If flattening fails, parsing goes ahead on an empty JSON object instead
                        // of dropping the event.
                        val finalResultJson = OMUniverse.shared().apiClient?.flattenJson(resultJson) ?: JSONObject()
                        val triggerObject = OMObject.parse(finalResultJson, this.subject)
                        val command = if (commandType == "om_create") CreateCommand(triggerObject) else UpdateCommand(triggerObject)
                        // Cache the raw result JSON
                        OMUniverse.shared().cacheRaw(triggerObject.id, finalResultJson)
                        command
                    } catch(e: DeserializationException) {
                        Log.e("OMRealtimeSubscription", "Failed to deserialize $commandType command result due to error: ${e.localizedMessage}")
                        null
                    }
                }
                else -> {
                    try {
                        OMCommand(flattenJson, this.subject)
                    } catch(e: DeserializationException) {
                        Log.e("OMRealtimeSubscription", "Failed to deserialize $commandType command due to error: ${e.localizedMessage}")
                        null
                    }
                }
            }

            if (command == null) {
                return@socketEventHandler
            }

            // A second check: the command passes only if some requested class's simple name equals
            // its objectType string.
            if (commandTypes.isNotEmpty() && !commandTypes.any { it.simpleName == command.objectType }) {
                return@socketEventHandler
            }

            // Check if there is any include and filtering
            if (this.includeQuery.isNotEmpty() || this.filterFunctions.isNotEmpty()) {
                // There are filters or includes, so the receiver is fetched first
                val query = OMQuery(this.subject)
                query.includeQuery = this.includeQuery
                // The receiver id is lowercased with the default locale inside a quoted clause,
                // e.g. id ABC gives (id = 'abc').
                query.filterQuery = mutableListOf("(id = \'${command.receiver.id.toString().lowercase(Locale.getDefault())}\')")
                // At most one row is needed, because the lookup is by id.
                val limitedQuery = query.limit(1)
                // When an error arrives and errorHandler is set, the error goes to it and delivery
                // stops; without an errorHandler, the code still reads the results.
                limitedQuery.execute { error: Exception? ->
                    error?.let { exceptionError -> if (this.errorHandler?.let { it(exceptionError) } != null) { return@execute } }

                    // If the fetch returns no object, the command is never delivered.
                    limitedQuery.resultObjects.firstOrNull()?.let {
                        if (this.filterFunctions.isEmpty()) {
                            // If there is no filter function, just handle it
                            this.handler?.let { it(command) }
                        } else {
                            // All filter functions must pass
                            val filterFunction = this.filterFunctions.reduce { acc, filterEach ->
                                { item: ReceiverType -> acc(item) && filterEach(item) }
                            }

                            // The reduced predicate is tested on the freshly fetched object, not
                            // on the command's parsed receiver.
                            if (filterFunction(it)) {
                                this.handler?.let { it(command) }
                            }
                        }
                    }
                }
            } else {
                // With no includes and no filters, the command goes straight to the handler
                // without a fetch.
                this.handler?.let { it(command) }
            }
        }

        socketRoomName?.let {
            OMUniverse.shared().realtimeClient.subscribe(it, this)
        }

        return this
    }

    fun unsubscribe() {
        // Without a socketHandler, this call does nothing.
        socketHandler?.let {
            OMUniverse.shared().realtimeClient.unsubscribe(this)
        }
    }

    //region [Query Filtering]
    /**
     * Include the relationships given by [properties] when the receiver is fetched
     */
    fun include(vararg properties: KProperty1<ReceiverType, Any?>): OMRealtimeSubscription<ReceiverType> {
        // Generate the query and store it inside
        this.includeQuery.addAll(properties.map { it.name })
        return this
    }

    /**
     * Provide the query of the relationship to include when performing query (similar to above one)
     */
    fun includeNamed(vararg properties: String): OMRealtimeSubscription<ReceiverType> {
        // The names are stored as given, with no check against the subject's properties.
        this.includeQuery.addAll(properties)
        return this
    }

    /**
     * Filter for any object that fulfills [filter]
     */
    fun where(filter: Filter<ReceiverType>): OMRealtimeSubscription<ReceiverType> {
        this.filterFunctions.add(filter.filterFunction)
        return this
    }

    /**
     * Filter for any object that fulfills [filter]
     * The difference between this and normal [where] function is that this function will also collect
     * the objects whose filtered property is null
     */
    fun whereOrNull(filter: Filter<ReceiverType>): OMRealtimeSubscription<ReceiverType> {
        // Wraps the filter so that a null property also passes, e.g. an object whose filtered
        // property is null is kept even though the filter itself fails.
        this.filterFunctions.add { item: ReceiverType ->
            filter.filterFunction(item) || filter.property.get(item) == null
        }
        return this
    }

    /**
     * Filter for any object that the value fulfills any of the input filters
     */
    fun whereAny(vararg filters: Filter<ReceiverType>): OMRealtimeSubscription<ReceiverType> {
        // The filters are ORed into a single predicate, which then joins the AND list. At least
        // one filter is needed, since reduce throws on an empty list.
        val filterFunction = filters.map {
            it.filterFunction
        }.reduce { acc, filterEach ->
            { item: ReceiverType ->
                acc(item) || filterEach(item)
            }
        }

        this.filterFunctions.add(filterFunction)
        return this
    }
    //endregion
}

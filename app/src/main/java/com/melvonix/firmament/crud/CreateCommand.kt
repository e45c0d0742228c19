/*
 * Creates an object on the server by POSTing its JSON to the receiver's path. If the receiver has
 * no loaded object yet, it loads it first and then runs again. It parses the reply to decide
 * whether the object was inserted and registers it with the shared universe before reporting.
 */
package com.melvonix.firmament.crud

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.universe.DeserializationException
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject

/**
 * Adapts the caller's two-argument completion to the base command's three-argument form and drops
 * the response JSON.
 */
class CreateCommand<ReceiverType: OMObject>(receiver: ReceiverType, completion: ((ReceiverType?, Exception?) -> Unit)? = null): OMCommand<ReceiverType>(receiver, { obj: ReceiverType?, _, e->
    completion?.invoke(obj, e)
}) {
    override fun execute() {
        val object_ = receiver.actualObject
        // When the referenced object isn't loaded, execute loads it and calls itself again; a
        // failed load reports the load error with a null object.
        if (object_ == null) {
            receiver.load { loaded, e ->
                if (loaded != null) {
                    execute()
                }
                else {
                    completion?.invoke(loaded, null, e)
                }
            }
            return
        }
        val path = ClientPath(receiver.path)
        OMUniverse.shared().apiClient?.send(RequestMethod.POST, path = path, body = object_.toJson()) { json, err ->
            if (json == null) {
                completion?.invoke(object_, json, err)
            }
            else {
                try {
                    val objects = OMUniverse.shared().apiClient?.objectsFromResponse(object_.javaClass, json)
                    val createdObject = objects?.firstOrNull { it.id == object_.id }
                    // isInserted is true only when the reply contains an object with the same id
                    // as the one sent.
                    object_.isInserted = createdObject != null
                    OMUniverse.shared().touch(object_)
                    completion?.invoke(object_, json, err)
                }
                catch (newErr: DeserializationException) {
                    // A parse failure replaces any network error, and the unparsed reply JSON
                    // still goes to the caller.
                    completion?.invoke(object_, json, newErr)
                }
            }
        }
    }
}

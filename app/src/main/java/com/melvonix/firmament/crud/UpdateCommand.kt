/*
 * Saves an object's current state to the server as a PATCH, loading the object first when it isn't
 * held in memory yet. execute either loads and then calls itself again, or stamps modifiedAt,
 * touches the shared universe, serializes the object and sends it.
 */
package com.melvonix.firmament.crud

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.OMApiError
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.universe.OMUniverse
import java.util.Date
import org.json.JSONObject

/**
 * The two-argument completion is wrapped into OMCommand's three-argument form, and the wrapper
 * ignores the middle response argument.
 */
class UpdateCommand<ReceiverType: OMObject>(receiver: ReceiverType, completion: ((ReceiverType?, Exception?) -> Unit)? = null): OMCommand<ReceiverType>(receiver, { obj: ReceiverType?, _, e -> completion?.invoke(obj, e) }) {

    override fun execute() {
        val actualObject = receiver.actualObject
        if (actualObject == null) {
            // Load the referenced object first, then retry the update
            receiver.load { obj: ReceiverType?, e: Exception? ->
                if (obj != null) {
                    // This call repeats the whole check, so if actualObject is still null after a
                    // successful load, the object is loaded again.
                    execute()
                } else {
                    completion?.invoke(obj, null, e)
                }
            }
        } else {
            actualObject.modifiedAt = Date()
            OMUniverse.shared().touch(actualObject)
            // For example, path "items" and id 7 give "items/7".
            val path = ClientPath("${receiver.path}/${receiver.id}")
            val json = actualObject.toJson()
            // If apiClient is null, nothing is sent and completion is called with an error.
            val apiClient = OMUniverse.shared().apiClient
            if (apiClient == null) {
                completion?.invoke(actualObject, null, IllegalStateException("API client is not set"))
            } else {
                apiClient.send(RequestMethod.PATCH, path, json) { obj: JSONObject?, e: OMApiError? -> completion?.invoke(actualObject, obj, e) }
            }
        }
    }
}

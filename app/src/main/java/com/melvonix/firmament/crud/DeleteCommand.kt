/*
 * Deletes the receiver's object on the server, then releases both the loaded object and its raw
 * entry from the shared universe on success.
 */
package com.melvonix.firmament.crud

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.universe.OMUniverse

/**
 * Wraps the two-argument completion, ignoring the JSON that the base class passes.
 */
class DeleteCommand<ReceiverType: OMObject>(receiver: ReceiverType, completion: ((ReceiverType?, Exception?) -> Unit)? = null): OMCommand<ReceiverType>(receiver,  { obj: ReceiverType?, _, e ->
    completion?.invoke(obj, e)
}) {
    override fun execute() {
        // Targets the single object, e.g. "<path>/<id>", not the collection.
        val clientPath = ClientPath(receiver.path + "/" + receiver.id)
        OMUniverse.shared().apiClient?.send(RequestMethod.DELETE, clientPath) { json, err ->
            completion?.invoke(receiver.actualObject, json, err)
            // The completion runs before the release, so it still gets actualObject; after an
            // error nothing is released.
            if (err == null) {
                OMUniverse.shared().release(receiver.actualObject)
                OMUniverse.shared().releaseRaw(receiver.id)
            }
        }
    }
}

/*
 * Runs an upload of a file object: execute sends the receiver's object with PUT to its path plus
 * id, decodes the reply into the receiver's own runtime class, touches the universe with the first
 * result, and reports through completion.
 */
package com.melvonix.firmament.filestorage

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.universe.DeserializationException
import com.melvonix.firmament.universe.OMUniverse

import org.json.JSONObject

class UploadCommand<T : OMFile>(
    receiver: T,
    private val uploadProgress: ((Int, Int) -> Unit)?,
    completion: ((T?, JSONObject?, Exception?) -> Unit)?
) : OMCommand<T>(receiver, completion) {

    override val commandName: String = "upload"

    /**
     * Captured from the runtime type so a subclass of OMFile is decoded as that subclass.
     */
    private val concreteClass: Class<out T> = receiver.javaClass

    override fun execute() {

        // Ensure the receiver has a file
        val object_ = receiver.actualObject
            ?: run {
                // With nothing to send, failure is reported with no file or response and no
                // request is made.
                completion?.invoke(null, null, Exception("Missing file in upload command"))
                return
            }

        val clientPath = ClientPath("${receiver.path}/${receiver.id}")

        OMUniverse.shared().apiClient?.upload(
            RequestMethod.PUT,
            clientPath,
            object_,
            uploadProgress
        ) { responseObject, error ->
            if (responseObject != null && error == null) {
                try {
                    val deserializedObjects = OMUniverse.shared().apiClient
                        ?.objectsFromResponse(concreteClass, responseObject)
                    // Only the first decoded object is returned; an empty result gives null.
                    val firstObject = deserializedObjects?.firstOrNull()

                    OMUniverse.shared().touch(firstObject)

                    completion?.invoke(firstObject, responseObject, error)
                } catch (deserializationError: DeserializationException) {
                    // The raw response still goes to the caller when decoding fails.
                    completion?.invoke(null, responseObject, deserializationError)
                }
            } else {
                completion?.invoke(null, responseObject, error)
            }
        }
    }
}

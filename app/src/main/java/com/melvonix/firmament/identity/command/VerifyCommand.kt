/*
 * Sends a verify request for an Identity along with its verification code, and handles a returned
 * session. The code is read when the command is built, which throws RequiredParameterException if
 * it is null. execute posts the JSON to the identity's verify path. If a Session parses from the
 * response, the old identity is removed from the current user's identities and released. The
 * session then goes to processSessionResponse, and the completion waits for that step.
 */
package com.melvonix.firmament.identity.command

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.identity.Session
import com.melvonix.firmament.universe.DeserializationException
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject

class VerifyCommand(receiver: Identity, completion: CommandCompletion<Identity>?): OMCommand<Identity>(receiver, completion) {

    override val commandName: String = "verify"

    /**
     * Captured once at construction, so later changes to receiver.verificationCode are not sent.
     */
    private val verificationCode: String = receiver.verificationCode
        ?: throw RequiredParameterException("verificationCode")

    override fun toJson(): JSONObject {
        return super.toJson().put("verificationCode", verificationCode)
    }

    override fun execute() {
        // Prefers the loaded object's identifier over the receiver's id, giving
        // "<path>/<identifier>/verify".
        val clientPath = ClientPath("${receiver.path}/${receiver.actualObject?.identifier ?: receiver.id}/${commandName}")
        val client = OMUniverse.shared().apiClient

        client?.send(RequestMethod.POST, clientPath, this.toJson()) { response, error ->
            if (response != null && error == null) {
                try {
                    (OMUniverse.shared().apiClient?.objectsFromResponse(Session::class.java, response)?.firstOrNull())?.let { session ->
                        this.receiver.actualObject?.let { identity ->
                            OMUniverse.shared().currentUser?.user?.identities
                                ?.removeAll { it.id == identity.id }

                            OMUniverse.shared().release(identity)
                        }

                        // The completion runs only after session processing and receives its
                        // error; if no session parses, the completion runs with a null error
                        // instead.
                        OMUniverse.shared().processSessionResponse(session) { error ->
                            completion?.invoke(receiver.actualObject, response, error)
                        }
                    } ?: completion?.invoke(receiver.actualObject, response, null)
                } catch (error: DeserializationException) {
                    // A parse failure reports a null object rather than the receiver's actual
                    // object.
                    completion?.invoke(null, response, error)
                }
            } else {
                // A missing response or any transport error is passed on with a null object.
                completion?.invoke(null, response, error)
            }
        }
    }
}

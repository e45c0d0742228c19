/*
 * Requests a verification code for an Identity with a POST. The completion gets the receiver's
 * actualObject as read at reply time, with the raw JSON and error unparsed.
 */
package com.melvonix.firmament.identity.command

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject

class RequestVerificationCodeCommand(
    receiver: Identity,
    completion: ((Identity?, JSONObject?, Exception?) -> Unit)?
) : OMCommand<Identity>(receiver, completion) {
    override val commandName = "request_verification_code"

    override fun execute() {
        val actualObject = receiver.actualObject
        val path = ClientPath("${receiver.path}/${actualObject?.identifier ?: receiver.id}/$commandName")

        // This POST carries no body, unlike the sibling commands that pass toJson().
        OMUniverse.shared().apiClient?.send(RequestMethod.POST, path) { json, error ->
            completion?.invoke(receiver.actualObject, json, error)
        }
    }
}

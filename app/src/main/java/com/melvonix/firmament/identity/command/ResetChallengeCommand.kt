/*
 * Completes a challenge reset for an Identity by POSTing the reset code and challenge taken from
 * the receiver. The completion gets the receiver's actualObject as read when the reply arrives,
 * alongside the raw JSON and error.
 */
package com.melvonix.firmament.identity.command

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject

/**
 * Command for resetting a challenge.
 */
class ResetChallengeCommand(
    receiver: Identity,
    completion: ((Identity?, JSONObject?, Exception?) -> Unit)?
) : OMCommand<Identity>(receiver, completion) {
    override val commandName = "reset_challenge"

    /**
     * Both values are read at construction; if either is null, the constructor throws
     * RequiredParameterException, so no command exists to queue.
     */
    private val resetCode: String = receiver.resetCode
        ?: throw OMCommand.RequiredParameterException(Identity::resetCode.name)
    private val challenge: String = receiver.challenge
        ?: throw OMCommand.RequiredParameterException(Identity::challenge.name)

    /**
     * The keys come from the Identity property names, "resetCode" and "challenge".
     */
    override fun toJson(): JSONObject =
        super.toJson()
            .put(Identity::resetCode.name, resetCode)
            .put(Identity::challenge.name, challenge)

    override fun execute() {
        val actualObject = receiver.actualObject
        // Prefers the actual object's identifier over the receiver id in the path.
        val path = ClientPath("${receiver.path}/${actualObject?.identifier ?: receiver.id}/$commandName")

        OMUniverse.shared().apiClient?.send(RequestMethod.POST, path, toJson()) { json, error ->
            completion?.invoke(receiver.actualObject, json, error)
        }
    }
}

/*
 * Builds an update_challenge command that sends the receiver's current challenge together with a
 * caller-supplied new one; execution is inherited from OMCommand.
 */
package com.melvonix.firmament.identity.command

import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.identity.Identity
import org.json.JSONObject

/**
 * Command for updating a challenge.
 */
class UpdateChallengeCommand(
    receiver: Identity,
    private val newChallenge: String,
    completion: ((Identity?, JSONObject?, Exception?) -> Unit)?
) : OMCommand<Identity>(receiver, completion) {
    override val commandName = "update_challenge"

    /**
     * Construction throws RequiredParameterException when the receiver has no challenge.
     */
    private val currentChallenge: String = receiver.challenge
        ?: throw OMCommand.RequiredParameterException("currentChallenge")

    override fun toJson(): JSONObject =
        super.toJson()
            .put("currentChallenge", currentChallenge)
            .put("newChallenge", newChallenge)
}

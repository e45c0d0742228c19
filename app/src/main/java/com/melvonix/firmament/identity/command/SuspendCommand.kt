/*
 * Builds the suspend command for a User and adds the given reason to the JSON body under "reason";
 * execution is inherited from OMCommand.
 */
package com.melvonix.firmament.identity.command

import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.identity.User
import org.json.JSONObject

/**
 * Suspends a `User`.
 */
class SuspendCommand(
    receiver: User,
    private val reason: String,
    completion: ((User?, JSONObject?, Exception?) -> Unit)?
) : OMCommand<User>(receiver, completion) {
    override val commandName = "suspend"

    override fun toJson(): JSONObject =
        super.toJson().put("reason", reason)
}

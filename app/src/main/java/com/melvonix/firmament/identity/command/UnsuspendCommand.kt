/*
 * Unsuspend command for a User; it adds no body fields and inherits both JSON building and
 * execution from OMCommand.
 */
package com.melvonix.firmament.identity.command

import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.identity.User
import org.json.JSONObject

/**
 * Unsuspends a `User`.
 */
class UnsuspendCommand(
    receiver: User,
    completion: ((User?, JSONObject?, Exception?) -> Unit)?
) : OMCommand<User>(receiver, completion) {
    override val commandName = "unsuspend"
}

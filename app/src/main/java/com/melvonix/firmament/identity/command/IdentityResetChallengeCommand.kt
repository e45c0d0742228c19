package com.melvonix.firmament.identity.command

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.permissions.Permissions

import org.json.JSONObject

/**
 * The extension function `Identity.resetChallenge()` is used to initiate a request for a new `challenge` code.
 *
 * The completion handler will produce the JSON response from the server.
 *
 * @receiver the `Identity` object that the request is directed to
 * @param completion the optional callback closure
 */
fun Identity.resetChallenge(completion: ((Identity?, JSONObject?, Exception?) -> Unit)? = null) {
    try {
        // Initiate the command object.
        val command = ResetChallengeCommand(this, completion)

        // Register the command object into the queue of `CommandManager`.  The command will be processed and executed asynchronously.
        CommandManager.shared.addToQueue(command)
    } catch (e: Permissions.ExecuteException) {
        // Permission failures are reported here synchronously, with the receiver and a null
        // response, instead of through the queue.
        completion?.invoke(this, null, e)
    }
}

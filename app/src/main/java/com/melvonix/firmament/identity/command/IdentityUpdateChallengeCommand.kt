package com.melvonix.firmament.identity.command

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.permissions.Permissions

import org.json.JSONObject

/**
 * The extension function `Identity.updateChallenge()` is used to update the `challenge` code of an `Identity` object.
 *
 * The completion handler will produce the response from the server.
 *
 * @receiver the `Identity` object that the request is directed to
 * @param newChallenge the `newChallenge` code that will be updated
 * @param completion the optional callback closure
 */
fun Identity.updateChallenge(newChallenge: String, completion: ((Identity?, JSONObject?, Exception?) -> Unit)? = null) {
    try {
        // Initiate the command object.
        val command = UpdateChallengeCommand(this, newChallenge, completion)

        // Register the command object into the queue of `CommandManager`.  The command will be processed and executed asynchronously.
        CommandManager.shared.addToQueue(command)
    } catch (e: Permissions.ExecuteException) {
        // A refused command still calls completion, passing the identity, a null response and the
        // exception.
        completion?.invoke(this, null, e)
    }
}

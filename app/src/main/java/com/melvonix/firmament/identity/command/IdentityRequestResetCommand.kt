package com.melvonix.firmament.identity.command

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.permissions.Permissions

import org.json.JSONObject

/**
 * The extension function `Identity.requestReset()` is used to initiate a reset request for a `Identity` object.
 *
 * @receiver the `Identity` object that the request is directed to
 * @param completion the optional callback closure to output the result as `Identity`
 */
fun Identity.requestReset(completion: ((Identity?, JSONObject?, Exception?) -> Unit)? = null) {
    try {
        // Initiate the command object.
        val command = RequestResetCommand(this, completion)

        // Register the command object into the queue of `CommandManager`.  The command will be processed and executed asynchronously.
        CommandManager.shared.addToQueue(command)
    } catch (e: Permissions.ExecuteException) {
        // A permission failure calls the completion at once with this identity, a null response
        // and the exception.
        completion?.invoke(this, null, e)
    }
}

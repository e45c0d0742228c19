package com.melvonix.firmament.identity.command

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.permissions.Permissions

import org.json.JSONObject

/**
 * The extension function `Identity.requestVerificationCode()` is used to initiate a request for a new `verification` code.
 *
 * The completion handler will produce the JSON response from the server.
 *
 * @receiver the `Identity` object that the request is directed to
 * @param completion the optional callback closure
 */
fun Identity.requestVerificationCode(completion: ((Identity?, JSONObject?, Exception?) -> Unit)? = null) {
	try {
		// Initiate the command object.
		val command = RequestVerificationCodeCommand(this, completion)

		// Register the command object into the queue of `CommandManager`.  The command will be processed and executed asynchronously.
		CommandManager.shared.addToQueue(command)
	} catch (e: Permissions.ExecuteException) {
		// When queuing is refused by permissions, the callback runs immediately on the caller's
		// thread with a null response.
		completion?.invoke(this, null, e)
	}
}

package com.melvonix.firmament.identity.command

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.universe.OMUniverse

import java.util.Date

import org.json.JSONObject

/**
 * The extension function `Identity.verify()` is used to verify an `Identity` object.
 *
 * The completion handler will produce the JSON response from the server.
 *
 * @receiver the `Identity` object that the request is directed to
 * @param completion the optional callback closure
 */
fun Identity.verify(completion: ((Identity?, JSONObject?, Exception?) -> Unit)? = null) {
    // verifiedAt takes the local device time at response, not a server value. It is set only when
    // no error is reported.
    val objectCompletion: (Identity?, JSONObject?, Exception?) -> Unit = { _: Identity?, response: JSONObject?, error: Exception? ->
        if (error == null) {
            // When a user is verified, make sure we update the verification timestamp.
            this.verifiedAt = Date()

            // Touch along the subtree.
            OMUniverse.shared().touch(this, true)
        }

        completion?.invoke(this, response, error)
    }

    try {
        // Initiate the command object.
        val command = VerifyCommand(this, objectCompletion)

        // Register the command object into the queue of `CommandManager`.  The command will be processed and executed asynchronously.
        CommandManager.shared.addToQueue(command)
    } catch (e: Permissions.ExecuteException) {
        // This path calls the caller's completion directly, so verifiedAt stays unchanged and
        // nothing is touched.
        completion?.invoke(this, null, e)
    }
}

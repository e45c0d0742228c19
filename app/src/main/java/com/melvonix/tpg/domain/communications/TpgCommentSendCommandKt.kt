/*
 * Sends a comment by queuing TpgCommentSendCommand, and on success stamps publishAt and touches
 * the universe before the caller hears back.
 */
package com.melvonix.tpg.domain.communications

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject
import java.util.Date

fun TpgComment.send(completion: ((TpgComment, JSONObject?, Exception?) -> Unit)? = null) {
    val internalCompletion: ((TpgComment, JSONObject?, Exception?) -> Unit)? = { updatedComment, json, error ->
        if (error == null) {
            // publishAt is set on this receiver to the local time, and the touch uses
            // updatedComment, both before the caller's completion runs.
            this.publishAt = Date()
            OMUniverse.shared().touch(updatedComment)
        }
        completion?.invoke(updatedComment, json, error)
    }
    try {
        val command = TpgCommentSendCommand(this, internalCompletion)
        CommandManager.shared.addToQueue(command)
    } catch (e: Permissions.ExecuteException) {
        completion?.invoke(this, null, e)
    }
}

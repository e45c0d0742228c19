/*
 * Adds comment helpers: a day label for the publish date, and queuing of the mark-broadcasts-read
 * command.
 */
package com.melvonix.tpg.domain.communications

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.domain.startOfDay
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.tpg.domain.formatted
import org.json.JSONObject
import java.util.Date

val TpgComment.formattedPublishAt: String? get() {
    publishAt?.startOfDay()?.let { publishAt ->
        val today = Date().startOfDay()
        // One day before today's midnight, so a comment published at any time yesterday matches
        // after startOfDay.
        val yesterday = Date(today.time - 24 * 60 * 60 * 1000)
        return when (publishAt) {
            today -> "Today"
            yesterday -> "Yesterday"
            else -> publishAt.formatted("EEE, d MMM")
        }
    }
    return null
}

fun TpgComment.markBroadcastsRead(completion: ((TpgComment, JSONObject?, Exception?) -> Unit)? = null) {
    val internalCompletion: ((TpgComment, JSONObject?, Exception?) -> Unit)? = { receiver, result, error ->
        completion?.invoke(receiver, result, error)
    }
    // Any Permissions.ExecuteException raised while building or queuing the command goes to the
    // completion instead of being thrown.
    try {
        val command = TpgCommentMarkBroadcastsReadCommand(this, internalCompletion)
        CommandManager.shared.addToQueue(command)
    } catch (e: Permissions.ExecuteException) {
        completion?.invoke(this, null, e)
    }
}

package com.melvonix.firmament.installation.push

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.permissions.Permissions

import org.json.JSONObject

/**
 * Publish a simple message to a Push Channel to notify multiple installation.
 *
 * @param message is the message to send
 * @param completion is the closure to execute when the process completes
 */
fun PushChannel.publishMessage(
    message: String,
    completion: ((PushChannel, JSONObject?, Exception?) -> Unit)? = null
) {
    // A Permissions.ExecuteException is reported through completion instead of propagating. With
    // no completion it is silently dropped.
    try {
        val command = PublishMessageCommand(
            receiver = this,
            message = message,
            completion = completion
        )
        CommandManager.shared.addToQueue(command)
    } catch (exception: Permissions.ExecuteException) {
        completion?.let { it(this, null, exception) }
    }
}

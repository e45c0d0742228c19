/*
 * Wraps a publish request for a PushChannel as a queued command whose JSON is the base command
 * JSON plus the message text.
 */
package com.melvonix.firmament.installation.push

import com.melvonix.firmament.command.OMCommand

import org.json.JSONObject

internal class PublishMessageCommand(
    receiver: PushChannel,
    private val message: String,
    completion: ((PushChannel, JSONObject?, Exception?) -> Unit)?
) : OMCommand<PushChannel>(receiver, completion) {

    override val commandName: String = "publish_message"
    override fun toJson(): JSONObject = super.toJson().put("message", message)
}

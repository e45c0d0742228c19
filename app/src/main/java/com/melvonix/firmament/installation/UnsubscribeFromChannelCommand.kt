/*
 * Queued by unsubscribeFromChannel, it mirrors the subscribe command and differs only in its name,
 * "unsubscribe_from_channel". The channel is stored as a reference and toJson adds it under
 * "channel" to the base command's JSON.
 */
package com.melvonix.firmament.installation

import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.installation.push.PushChannel
import com.melvonix.firmament.objectmodel.OMReference

internal class UnsubscribeFromChannelCommand: OMCommand<Installation> {
    internal constructor(receiver: Installation, channel: PushChannel, completion: ((installation: Installation, data: org.json.JSONObject?, error: Exception?) -> Unit)?): super(receiver, completion) {
        this.channel = OMReference<PushChannel>(channel)
    }

    override val commandName: String = "unsubscribe_from_channel"

    private val channel: OMReference<PushChannel>

    override fun toJson(): org.json.JSONObject {
        return super.toJson().put("channel", this.channel.toJson())
    }
}

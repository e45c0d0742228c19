/*
 * Queued by subscribeToChannel, it pairs the installation receiver with a reference to the target
 * channel. toJson adds that reference under "channel" to whatever the base command writes, and the
 * name "subscribe_to_channel" identifies the operation.
 */
package com.melvonix.firmament.installation

import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.installation.push.PushChannel
import com.melvonix.firmament.objectmodel.OMReference

internal class SubscribeToChannelCommand: OMCommand<Installation> {
    internal constructor(receiver: Installation, channel: PushChannel, completion: ((installation: Installation, data: org.json.JSONObject?, error: Exception?) -> Unit)?): super(receiver, completion) {
        this.channel = OMReference<PushChannel>(channel)
    }

    override val commandName: String = "subscribe_to_channel"

    private val channel: OMReference<PushChannel>

    override fun toJson(): org.json.JSONObject {
        return super.toJson().put("channel", this.channel.toJson())
    }
}

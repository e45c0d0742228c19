/*
 * Extension functions queue server commands to subscribe to, unsubscribe from, or clear push
 * channels, then mirror the result locally. Each one builds a completion closure, wraps it in a
 * command and adds it to the CommandManager queue; pushChannels, pushChannelsCount and persistence
 * change only when the command reports no error. If a Permissions.ExecuteException is thrown while
 * building or queuing, the caller's completion runs at once with null data and that error. The
 * caller always receives the receiver installation, and the installation argument passed to the
 * closure goes unused.
 */
package com.melvonix.firmament.installation

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.installation.push.PushChannel
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject

fun Installation.subscribeToChannel(channel: PushChannel, completion: ((installation: Installation, data: JSONObject?, error: Exception?) -> Unit)? = null) {
    try {
        val commandCompletion = fun (installation: Installation, data: JSONObject?, error: Exception?) {
            if (error == null) {
                val currentPushChannel = this.pushChannels.firstOrNull { it.id == channel.id }
                // Duplicate guard: if a reference with this channel's id already exists, nothing
                // is added, counted or persisted, but the completion still runs.
                if (currentPushChannel == null) {
                    this.pushChannels.add(OMReference<PushChannel>(channel))
                    // The count moves in step with the list, for example from 2 to 3 when one new
                    // reference is added.
                    this.pushChannelsCount = this.pushChannelsCount.inc()
                    // Both sides are persisted because each holds subscription state.
                    OMUniverse.shared().touch(this, persist = true)
                    OMUniverse.shared().touch(channel, persist = true)
                }
            }

            // Runs on both success and error, forwarding the command's data and error unchanged.
            completion?.invoke(this, data, error)
        }

        val command = SubscribeToChannelCommand(this, channel, commandCompletion)
        CommandManager.shared.addToQueue(command)
    }
    catch (error: Permissions.ExecuteException) {
        completion?.invoke(this, null, error)
    }
}

fun Installation.unsubscribeFromChannel(channel: PushChannel, completion: ((installation: Installation, data: JSONObject?, error: Exception?) -> Unit)? = null) {
    try {
        val commandCompletion = fun (installation: Installation, data: JSONObject?, error: Exception?) {
            if (error == null) {
                val currentPushChannel = this.pushChannels.firstOrNull { it.id == channel.id }
                // Matches by id; the removal below uses a new reference built from the same
                // channel.
                if (currentPushChannel != null) {
                    this.pushChannels.remove(OMReference<PushChannel>(channel))
                    this.pushChannelsCount = this.pushChannelsCount.dec()
                    OMUniverse.shared().touch(this, persist = true)
                    // Unlike subscribing, which persists the channel, unsubscribing releases it
                    // and removes its stored copy.
                    OMUniverse.shared().release(channel, removePersistence = true)
                }
            }

            completion?.invoke(this, data, error)
        }

        val command = UnsubscribeFromChannelCommand(this, channel, commandCompletion)
        CommandManager.shared.addToQueue(command)
    }
    catch (error: Permissions.ExecuteException) {
        completion?.invoke(this, null, error)
    }
}

fun Installation.removeAllSubscriptions(completion: ((installation: Installation, data: JSONObject?, error: Exception?) -> Unit)? = null) {
    try {
        val commandCompletion = fun (installation: Installation, data: JSONObject?, error: Exception?) {
            if (error == null) {
                for (channel in this.pushChannels) {
                    // Only references that resolve to an object can be released; unresolved ones
                    // are skipped here but still dropped by the clear below.
                    val actualPushChannel = channel.actualObject
                    if (actualPushChannel != null) {
                        OMUniverse.shared().release(actualPushChannel, removePersistence = true)
                    }
                }

                this.pushChannels.clear()
                // Reset to 0 whatever the previous value, so the count and the empty list agree
                // afterwards.
                this.pushChannelsCount = 0
                OMUniverse.shared().touch(this, persist = true)
            }

            completion?.invoke(this, data, error)
        }

        val command = RemoveAllSubscriptionsCommand(this, commandCompletion)
        CommandManager.shared.addToQueue(command)
    }
    catch (error: Permissions.ExecuteException) {
        completion?.invoke(this, null, error)
    }
}

/*
 * Queues a mark-all-read command for one profile on the shared CommandManager. The result JSON or
 * error reaches the caller through the optional completion.
 */
@file:JvmName("NotifMessageMarkAllReadCommandKt")

package com.melvonix.tpg.domain.messaging

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.identity.OMProfile
import org.json.JSONObject

fun NotifMessage.Companion.markAllRead(profile: OMProfile, completion: ((JSONObject?, Exception?) -> Unit)? = null) {
    // The wrapper passes a non-null callback to the command even when the caller gave none.
    val command = NotifMessageMarkAllReadCommand(profile, { json, error ->
        completion?.let { it(json, error) }
    })
    CommandManager.shared.addToQueue(command)
}

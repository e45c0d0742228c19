/*
 * Queues a command that clears this driver profile's incomplete orders and reports the outcome
 * through the optional completion.
 */
package com.melvonix.tpg.domain.profiles

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.permissions.Permissions
import org.json.JSONObject

internal fun TpgDriverProfile.clearIncompleteOrders(completion: ((TpgDriverProfile, JSONObject?, Exception?) -> Unit)? = null) {
    // Wraps the caller's completion so it always receives this profile, whatever profile the
    // command passes back.
    val internalCompletion: (TpgDriverProfile, JSONObject?, Exception?) -> Unit = { _, json, e ->
        completion?.invoke(this, json, e)
    }

    try {
        val command = TpgDriverProfileClearIncompleteOrdersCommand(this, internalCompletion)

        CommandManager.shared.addToQueue(command)
    } catch (e: Permissions.ExecuteException) {
        completion?.invoke(this, null, e)
    }
}

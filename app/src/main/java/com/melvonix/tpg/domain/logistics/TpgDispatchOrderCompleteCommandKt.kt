@file:JvmName("TpgDispatchOrderCompleteCommandKt")

package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder.DispatchStatus
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder.DispatchType
import org.json.JSONObject

/**
 * Complete this dispatch order using the provided completion code.
 *
 * It:
 * 1. Executes the complete command through firmament's command manager
 * 2. Updates dispatch status to Completed
 * 3. Triggers pickup completion notification if this is a pickup
 *
 * @param completionCode The completion code sent with the command
 * @param completion Callback after command completes. If pickup, it is called after the notification is sent.
 */
public fun TpgDispatchOrder.complete(
    completionCode: String,
    completion: ((TpgDispatchOrder?, JSONObject?, Exception?) -> Unit)? = null,
) {
    // Status is set on the callback's receiver, but the pickup check below reads this order's own
    // type.
    val internalCompletion: (TpgDispatchOrder?, JSONObject?, Exception?) -> Unit = { receiver, result, error ->
        if (error != null) {
            completion?.invoke(receiver, result, error)
        } else {
            // Step 1: Set status to Completed
            receiver?.dispatchStatus = DispatchStatus.Completed

            // Step 2: Touch the order in the universe
            OMUniverse.shared().touch(receiver)

            // Step 3: Trigger pickup completion notification
            if (dispatchType == DispatchType.Pickup) {
                // For pickups the caller's callback is handed on, so it receives the notification
                // command's outcome and the complete command's result is dropped.
                notifyPickupCompletion(completion)
            } else {
                completion?.invoke(receiver, result, error)
            }
        }
    }

    // A permission failure leaves the status unchanged and reaches the callback with a null
    // result.
    try {
        val cmd = TpgDispatchOrderCompleteCommand(this, completionCode, internalCompletion)
        CommandManager.shared.addToQueue(cmd)
    } catch (e: Permissions.ExecuteException) {
        completion?.invoke(this, null, e)
    }
}

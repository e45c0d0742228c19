@file:JvmName("TpgDispatchOrderNotificationCommandsKt")

package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder.DispatchType
import org.json.JSONObject

/**
 * Notify the receiver that a pickup has been assigned.
 *
 * The dispatch order must have dispatchType = Pickup.
 *
 * @param completion Optional completion callback with result dispatch order and status
 */
public fun TpgDispatchOrder.notifyPickupAssignment(
    completion: ((TpgDispatchOrder?, JSONObject?, Exception?) -> Unit)? = null,
) {
    // A wrong type fails early: no command is built and the callback gets a plain Exception, not a
    // permission error.
    if (dispatchType != DispatchType.Pickup) {
        completion?.invoke(this, null, Exception("Invalid dispatch type."))
        return
    }

    try {
        // The caller's callback goes straight to the command, so, unlike assign and complete,
        // nothing on the order is changed here.
        val cmd = TpgDispatchOrderNotifyPickupAssignmentCommand(this, completion)
        CommandManager.shared.addToQueue(cmd)
    } catch (e: Permissions.ExecuteException) {
        completion?.invoke(this, null, e)
    }
}

/**
 * Notify the receiver that a dropoff has been assigned.
 *
 * The dispatch order must have dispatchType = Dropoff.
 *
 * @param completion Optional completion callback with result dispatch order and status
 */
public fun TpgDispatchOrder.notifyDropoffAssignment(
    completion: ((TpgDispatchOrder?, JSONObject?, Exception?) -> Unit)? = null,
) {
    // Only Dropoff orders pass; Pickup and any other type are rejected without a command.
    if (dispatchType != DispatchType.Dropoff) {
        completion?.invoke(this, null, Exception("Invalid dispatch type."))
        return
    }

    try {
        val cmd = TpgDispatchOrderNotifyDropoffAssignmentCommand(this, completion)
        CommandManager.shared.addToQueue(cmd)
    } catch (e: Permissions.ExecuteException) {
        completion?.invoke(this, null, e)
    }
}

/**
 * Notify the receiver that a pickup has been completed.
 *
 * Also triggered automatically by [complete] upon completing a pickup.
 *
 * The dispatch order must have dispatchType = Pickup.
 *
 * @param completion Optional completion callback with result dispatch order and status
 */
public fun TpgDispatchOrder.notifyPickupCompletion(
    completion: ((TpgDispatchOrder?, JSONObject?, Exception?) -> Unit)? = null,
) {
    // complete calls this only for Pickup orders, so its call always passes this guard.
    if (dispatchType != DispatchType.Pickup) {
        completion?.invoke(this, null, Exception("Invalid dispatch type."))
        return
    }

    try {
        val cmd = TpgDispatchOrderNotifyPickupCompletionCommand(this, completion)
        CommandManager.shared.addToQueue(cmd)
    } catch (e: Permissions.ExecuteException) {
        completion?.invoke(this, null, e)
    }
}

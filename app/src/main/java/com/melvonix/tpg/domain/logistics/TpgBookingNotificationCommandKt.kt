/*
 * Queues a notify-completion command for a booking, passing the caller's callback through
 * unchanged; a permission execute exception raised while queuing is reported straight to that
 * callback.
 */
package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.permissions.Permissions
import org.json.JSONObject

fun TpgBooking.notifyCompletion(
    completion: ((TpgBooking?, JSONObject?, Exception?) -> Unit)? = null
) {
    try {
        val receiver = this
        val command = TpgBookingNotifyCompletionCommand(receiver, completion)
        CommandManager.shared.addToQueue(command)

    } catch (exception: Permissions.ExecuteException) {
        completion?.invoke(this, null, exception)
    }
}

/*
 * Queues a cancel command for a booking on the shared command manager, wrapping the caller's
 * callback so that success first marks the returned booking cancelled and touches it in the
 * universe.
 */
package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject

fun TpgBooking.cancel(
    reason: String?,
    completion: ((TpgBooking?, JSONObject?, Exception?) -> Unit)? = null
) {
    // On success, mark the booking cancelled locally before handing the result to the caller
    val internalCompletion: (TpgBooking?, JSONObject?, Exception?) -> Unit = { obj, json, exception ->
        if (exception == null) {
            obj?.bookingStatus = TpgBooking.BookingStatus.CANCELLED
            OMUniverse.shared().touch(obj)
        }
        completion?.invoke(obj, json, exception)
    }

    try {
        val receiver = this
        val command = TpgBookingCancelCommand(receiver, reason, internalCompletion)
        CommandManager.shared.addToQueue(command)

    } catch (exception: Permissions.ExecuteException) {
        // Here the original completion is called, not internalCompletion, so a permission failure
        // leaves the status untouched.
        completion?.invoke(this, null, exception)
    }
}

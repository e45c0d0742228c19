/*
 * Defines the booking command named notify_completion, forwarding its receiver booking and
 * optional callback to the base command.
 */
package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.command.OMCommand
import org.json.JSONObject

class TpgBookingNotifyCompletionCommand(
    receiver: TpgBooking,
    completion: ((TpgBooking?, JSONObject?, Exception?) -> Unit)?,
) : OMCommand<TpgBooking>(receiver, completion) {
    override val commandName: String = "notify_completion"
}

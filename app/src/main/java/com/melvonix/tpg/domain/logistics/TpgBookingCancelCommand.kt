/*
 * Packages a request to cancel a booking under the command name "cancel", carrying an optional
 * reason. `toJson` adds that reason to the base command JSON.
 */
package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.command.OMCommand
import org.json.JSONObject

class TpgBookingCancelCommand : OMCommand<TpgBooking> {
    override val commandName: String = "cancel"
    private val reason: String?

    constructor(
        receiver: TpgBooking,
        reason: String?,
        completion: ((TpgBooking, JSONObject?, Exception?) -> Unit)?
    ) : super(
        receiver,
        completion
    ) {
        this.reason = reason
    }

    override fun toJson(): JSONObject {
        return super.toJson()
            .put("reason", reason ?: JSONObject.NULL)
    }
}

/*
 * Payload-free command that sends the receiving order's checkout_and_lock request using only the
 * base command's JSON and completion handling.
 */
package com.melvonix.tpg.domain.merchantable

import com.melvonix.firmament.command.OMCommand
import org.json.JSONObject

class TpgOrderCheckoutAndLockCommand(
    receiver: TpgOrder,
    completion: ((TpgOrder?, JSONObject?, Exception?) -> Unit)?) : OMCommand<TpgOrder>(receiver, completion) {
    override val commandName = "checkout_and_lock"
}

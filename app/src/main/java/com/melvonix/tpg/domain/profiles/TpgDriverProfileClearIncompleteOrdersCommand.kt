package com.melvonix.tpg.domain.profiles

import com.melvonix.firmament.command.OMCommand
import org.json.JSONObject

/**
 * Command to clear all incomplete orders for this driver.
 */
class TpgDriverProfileClearIncompleteOrdersCommand(
    receiver: TpgDriverProfile,
    completion: ((answer: TpgDriverProfile, output: JSONObject?, error: Exception?) -> Unit)?
) : OMCommand<TpgDriverProfile>(receiver, completion) {
    /**
     * Name that identifies this command when queued for the driver profile.
     */
    override val commandName = "clear_incomplete_orders"
}

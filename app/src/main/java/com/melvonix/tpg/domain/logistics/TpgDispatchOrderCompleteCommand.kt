package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.command.OMCommand
import org.json.JSONObject

/**
 * Command to complete a dispatch order.
 *
 * Includes [completionCode] in JSON serialization.
 *
 * @param receiver The dispatch order being completed
 * @param completionCode The completion code sent with the command
 * @param completion Optional completion callback with result
 */
public class TpgDispatchOrderCompleteCommand(
    receiver: TpgDispatchOrder,
    private val completionCode: String,
    completion: ((TpgDispatchOrder?, JSONObject?, Exception?) -> Unit)?,
) : OMCommand<TpgDispatchOrder>(receiver, completion) {

    override val commandName: String
        get() = "complete"

    /**
     * Extends the base serialization rather than replacing it.
     */
    override fun toJson(): JSONObject {
        return super.toJson().apply {
            // org.json's put replaces any value the base already stored under this key.
            put("completionCode", completionCode)
        }
    }
}

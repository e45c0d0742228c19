package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.command.OMCommand
import org.json.JSONObject

/**
 * Command to notify the receiver of pickup completion.
 *
 * @param receiver The dispatch order associated with the completion notification
 * @param completion Optional completion callback with result
 */
public class TpgDispatchOrderNotifyPickupCompletionCommand(
    receiver: TpgDispatchOrder,
    completion: ((TpgDispatchOrder?, JSONObject?, Exception?) -> Unit)?,
) : OMCommand<TpgDispatchOrder>(receiver, completion) {

    /**
     * complete reaches this command via notifyPickupCompletion; only this name sets it apart from
     * the other notifications.
     */
    override val commandName: String
        get() = "notify_pickup_completion"
}

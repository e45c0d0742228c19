package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.command.OMCommand
import org.json.JSONObject

/**
 * Command to notify the receiver of pickup assignment.
 *
 * @param receiver The dispatch order associated with the assignment notification
 * @param completion Optional completion callback with result
 */
public class TpgDispatchOrderNotifyPickupAssignmentCommand(
    receiver: TpgDispatchOrder,
    completion: ((TpgDispatchOrder?, JSONObject?, Exception?) -> Unit)?,
) : OMCommand<TpgDispatchOrder>(receiver, completion) {

    /**
     * This class adds nothing to the base command except this name; the receiver must be a Pickup
     * order.
     */
    override val commandName: String
        get() = "notify_pickup_assignment"
}

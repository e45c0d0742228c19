package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.command.OMCommand
import org.json.JSONObject

/**
 * Command to notify the receiver of dropoff assignment.
 *
 * @param receiver The dispatch order associated with the assignment notification
 * @param completion Optional completion callback with result
 */
public class TpgDispatchOrderNotifyDropoffAssignmentCommand(
    receiver: TpgDispatchOrder,
    completion: ((TpgDispatchOrder?, JSONObject?, Exception?) -> Unit)?,
) : OMCommand<TpgDispatchOrder>(receiver, completion) {

    /**
     * Only the name differs between the three notification commands; no fields are added to the
     * base JSON.
     */
    override val commandName: String
        get() = "notify_dropoff_assignment"
}

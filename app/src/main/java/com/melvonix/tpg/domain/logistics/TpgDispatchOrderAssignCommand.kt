/*
 * Wraps an "assign" request for a TpgDispatchOrder as an OMCommand carrying the chosen driver,
 * vehicle and job date. The optional completion, passed straight to OMCommand, takes the receiver,
 * a result and an exception.
 */
package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.iso8601Format
import com.melvonix.tpg.domain.profiles.TpgDriverProfile
import com.melvonix.tpg.domain.profiles.Vehicle

import java.util.Date

import org.json.JSONObject

class TpgDispatchOrderAssignCommand(
    receiver: TpgDispatchOrder,
    private val driver: OMReference<TpgDriverProfile>,
    private val vehicle: OMReference<Vehicle>,
    private val jobDate: Date,
    completion: ((
        receiver: TpgDispatchOrder,
        result: JSONObject?,
        exception: Exception?
    ) -> Unit)?
) : OMCommand<TpgDispatchOrder>(`receiver`= receiver, `completion`= completion) {
    override val commandName: String = "assign"

    /**
     * Adds the three arguments to the base command JSON. Driver and vehicle go as bare UUID
     * strings taken from the references' ids, not as the nested objects the order's own toJson
     * writes, and the date goes as ISO 8601 text.
     */
    override fun toJson(): JSONObject {
        return super.toJson()
            .put("driver", this.driver.id.toString())
            .put("vehicle", this.vehicle.id.toString())
            .put("jobDate", this.jobDate.iso8601Format)
    }
}

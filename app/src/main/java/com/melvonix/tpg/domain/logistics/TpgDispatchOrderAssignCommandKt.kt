@file:JvmName("TpgDispatchOrderAssignCommandKt")

package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder.DispatchType
import com.melvonix.tpg.domain.profiles.TpgDriverProfile
import com.melvonix.tpg.domain.profiles.Vehicle
import java.util.Date
import org.json.JSONObject

/**
 * Assign a driver and vehicle to this dispatch order.
 *
 * It:
 * 1. Executes the assign command through firmament's command manager
 * 2. Sets driver and vehicle on the dispatch order
 * 3. Sets pickupAt or dropoffAt (based on [dispatchType]) to [jobDate]
 * 4. Touches the order in the universe
 *
 * @param driver Reference to the selected driver's profile
 * @param vehicle Reference to the selected vehicle
 * @param jobDate Date/time for the assignment (applied to pickupAt or dropoffAt based on dispatchType)
 * @param completion Callback after assignment completes
 */
public fun TpgDispatchOrder.assign(
    driver: OMReference<TpgDriverProfile>,
    vehicle: OMReference<Vehicle>,
    jobDate: Date,
    completion: ((TpgDispatchOrder?, JSONObject?, Exception?) -> Unit)? = null,
) {
    // Local fields change only after the command reports no error; on error the order is left as
    // it was and the callback gets the error unchanged.
    val internalCompletion: (TpgDispatchOrder?, JSONObject?, Exception?) -> Unit = { receiver, result, error ->
        if (error != null) {
            completion?.invoke(receiver, result, error)
        } else {
            // Step 1: Set driver and vehicle references
            this.driver = driver
            // Driver and vehicle go on the captured order, not on the callback's receiver
            // argument.
            this.vehicle = vehicle

            // Step 2: Set the date based on dispatch type
            when (dispatchType) {
                // Types other than Pickup and Dropoff still get driver and vehicle, but no date.
                DispatchType.Pickup -> this.pickupAt = jobDate
                DispatchType.Dropoff -> this.dropoffAt = jobDate
                else -> { /* No date to set */ }
            }

            // Step 3: Touch the order in the universe
            OMUniverse.shared().touch(this)

            completion?.invoke(receiver, result, error)
        }
    }

    // A permission failure while building or queueing the command reaches the same callback with
    // this order and a null result, and the order is not modified.
    try {
        val cmd = TpgDispatchOrderAssignCommand(
            this, driver, vehicle, jobDate, internalCompletion,
        )
        CommandManager.shared.addToQueue(cmd)
    } catch (e: Permissions.ExecuteException) {
        completion?.invoke(this, null, e)
    }
}

@file:JvmName("TpgDispatchOrderKt")

package com.melvonix.tpg.domain.logistics

import com.melvonix.tpg.domain.logistics.TpgDispatchOrder.DispatchType
import java.util.Date

/**
 * Returns the date for this dispatch order based on its type.
 *
 * For Pickup orders, returns [TpgDispatchOrder.pickupAt].
 * For all other orders, returns [TpgDispatchOrder.dropoffAt].
 *
 * If the date is not set, returns [Date] (current date).
 */
public val TpgDispatchOrder.jobDate: Date
    get() = if (dispatchType == DispatchType.Pickup) {
        // An unset date yields a new Date() on each read, so two reads can differ and nothing is
        // stored.
        pickupAt ?: Date()
    } else {
        dropoffAt ?: Date()
    }

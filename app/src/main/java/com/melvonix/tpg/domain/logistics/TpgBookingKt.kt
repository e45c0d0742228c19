/*
 * Reads related objects off a booking: the company as a new reference built from the quotation's
 * company id, and the pickup and delivery orders as the first dispatch order of each type.
 */
package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.tpg.domain.profiles.TpgTransporterProfile

val TpgBooking.company: OMReference<TpgTransporterProfile>?
    get() =
        quotation?.actualObject
            ?.company
            ?.id
            ?.let {
                OMReference(it, TpgTransporterProfile::class.java)
            }

val TpgBooking.pickUpOrder: TpgDispatchOrder?
    get() =
        this.dispatchOrders
            .firstOrNull {
                // Unresolved references compare false and are skipped.
                it.actualObject?.dispatchType == TpgDispatchOrder.DispatchType.Pickup
            }
            ?.actualObject

val TpgBooking.deliveryOrder: TpgDispatchOrder?
    get() =
        this.dispatchOrders
            .firstOrNull {
                it.actualObject?.dispatchType == TpgDispatchOrder.DispatchType.Dropoff
            }
            ?.actualObject

package com.melvonix.tpg.common.android.view.tpgbooking

import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.tpg.domain.logistics.TpgItemPhoto

// Orders photo references by the creation time of the referenced photo; unresolved references sort first.
class TpgBookingPhotoCreatedAtComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // Every element must be an OMReference to a TpgItemPhoto or null, otherwise the cast
        // throws. A null createdAt sorts first too.
        val createdAtOne = ((o1 as OMReference<*>).actualObject as TpgItemPhoto?)?.createdAt
        val createdAtTwo = ((o2 as OMReference<*>).actualObject as TpgItemPhoto?)?.createdAt
        return compareValues(createdAtOne, createdAtTwo)
    }
}

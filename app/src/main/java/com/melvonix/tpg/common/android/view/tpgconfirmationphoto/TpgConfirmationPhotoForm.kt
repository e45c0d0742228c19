/*
 * Photo picker form whose model links a picked image to the pickup and dropoff dispatch orders.
 */
package com.melvonix.tpg.common.android.view.tpgconfirmationphoto

import android.content.Context
import android.util.AttributeSet
import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.tpg.common.android.view.form.PhotoPickerForm
import com.melvonix.tpg.domain.logistics.TpgConfirmationPhoto
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder

class TpgConfirmationPhotoForm(
    context: Context,
    attrs: AttributeSet
) : PhotoPickerForm(context, attrs) {
    var pickupDispatchOrder : TpgDispatchOrder? = null
    var dropoffDispatchOrder : TpgDispatchOrder? = null

    override fun model(): OMFile? {
        // With a raw file but no superclass model, this builds a JPEG TpgConfirmationPhoto from
        // the orders as set at call time; otherwise it returns super.model().
        return rawFile()?.let {
            super.model() ?: TpgConfirmationPhoto(pickupDispatchOrder, dropoffDispatchOrder, it, "image/jpeg")
        } ?: super.model()
    }
}

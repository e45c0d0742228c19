/*
 * Row view holder for the photo list: it finds the nested TpgItemPhotoView and forwards each bound
 * photo to it.
 */
package com.melvonix.tpg.common.android.view.tpgitemphoto

import android.view.View
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.logistics.TpgItemPhoto

open class TpgItemPhotoViewHolder(
    itemView: View,
    listener: ArrayAdapter.OnItemSelectListener<TpgItemPhoto>?): ModelViewHolder<TpgItemPhoto>(itemView, listener) {

    val itemPhotoView: TpgItemPhotoView? = itemView.findViewById(R.id.itemPhotoView)

    override fun configure(item: TpgItemPhoto) {
        super.configure(item)

        // Passes false, so list binding never changes the quick-deal marker.
        itemPhotoView?.configure(item, false)
    }
}

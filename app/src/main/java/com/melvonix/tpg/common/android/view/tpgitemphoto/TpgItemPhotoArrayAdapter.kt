/*
 * Builds an ArrayAdapter over a fixed array of item photos, with one cell layout and view holder
 * class for every row. Both default to the photo cell and TpgItemPhotoViewHolder, and either can
 * be replaced.
 */
package com.melvonix.tpg.common.android.view.tpgitemphoto

import androidx.annotation.LayoutRes
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.firmament.view.adapter.SingleViewTypeConfiguration
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.logistics.TpgItemPhoto
import kotlin.reflect.KClass

fun ArrayAdapter.Companion.forTpgItemPhotoList(items: Array<TpgItemPhoto>,
    @LayoutRes itemLayout: Int = R.layout.cell_tpg_item_photo, viewHolderClass:
    KClass<TpgItemPhotoViewHolder> = TpgItemPhotoViewHolder::class, selectAction:
    ((TpgItemPhoto) -> Unit)? = null
): ArrayAdapter<TpgItemPhoto> {
    return ArrayAdapter(items, null, SingleViewTypeConfiguration(itemLayout,
            viewHolderClass), object :
            ArrayAdapter.OnItemSelectListener<TpgItemPhoto> {
        override fun onSelect(item: TpgItemPhoto, position: Int) {
            // With no action given, selecting a row does nothing, and the position is always
            // dropped.
            selectAction?.invoke(item)
        }
    })
}

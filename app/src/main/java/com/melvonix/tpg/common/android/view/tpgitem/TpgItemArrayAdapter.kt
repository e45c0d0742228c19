/*
 * Builds an ArrayAdapter over a TpgItem array with a single view type, using the cell_tpg_item
 * layout and TpgItemViewHolder unless others are passed, and hands selected items to an optional
 * callback.
 */
package com.melvonix.tpg.common.android.view.tpgitem

import androidx.annotation.IntRange
import androidx.annotation.LayoutRes
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.firmament.view.adapter.SingleViewTypeConfiguration
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.logistics.TpgItem
import kotlin.reflect.KClass

fun ArrayAdapter.Companion.forTpgItemList(
    items: Array<TpgItem>,
    @LayoutRes itemLayout: Int = R.layout.cell_tpg_item,
    viewHolderClass: KClass<TpgItemViewHolder> = TpgItemViewHolder::class,
    selectAction: ((TpgItem) -> Unit)? = null
) =
    ArrayAdapter(
        items,
        null,
        SingleViewTypeConfiguration(itemLayout, viewHolderClass),
        object : ArrayAdapter.OnItemSelectListener<TpgItem> {
            override fun onSelect(item: TpgItem, @IntRange(from = 0) position: Int) {
                // Only the item is forwarded, not the position; with a null selectAction a
                // selection does nothing.
                selectAction?.invoke(item)
            }
        }
    )

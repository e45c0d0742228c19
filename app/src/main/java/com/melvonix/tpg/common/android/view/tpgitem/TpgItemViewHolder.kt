/*
 * Binds a TpgItem row by running the base holder's configure and then passing the item to the
 * TpgItemView found inside the row.
 */
package com.melvonix.tpg.common.android.view.tpgitem

import android.view.View
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.logistics.TpgItem

open class TpgItemViewHolder(itemView: View, listener: ArrayAdapter.OnItemSelectListener<TpgItem>?) : ModelViewHolder<TpgItem>(itemView, listener) {
    override fun configure(item: TpgItem) {
        super.configure(item)
        // The row layout must contain a TpgItemView with this id, or the configure call below
        // fails.
        val tpgItemView = itemView.findViewById<TpgItemView>(R.id.tpgItemView)
        tpgItemView.configure(item)
    }
}

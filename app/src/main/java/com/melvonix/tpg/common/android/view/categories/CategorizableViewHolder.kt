/*
 * Finds a CategorizableView under R.id.categorizableView when the holder is built and forwards
 * configure to it after the base ModelViewHolder. If the cell has no such view, only the base
 * class is configured.
 */
package com.melvonix.tpg.common.android.view.categories

import android.view.View

import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.packages.categories.Categorizable

open class CategorizableViewHolder(
        itemView: View,
        listener: ArrayAdapter.OnItemSelectListener<Categorizable>?
) : ModelViewHolder<Categorizable>(itemView, listener) {

    private var categorizableView: CategorizableView? = null

    init {
        categorizableView = itemView.findViewById(R.id.categorizableView)
    }

    override fun configure(item: Categorizable) {
        super.configure(item)
        categorizableView?.configure(item)
    }
}

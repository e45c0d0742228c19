/*
 * Binds a plain string to a list row, showing it as the title with a green checkmark or a grey
 * circle for the selection state.
 */
package com.melvonix.tpg.common.android.view.filter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R

open class SimpleStringViewHolder(itemView: View, listener: ArrayAdapter.OnItemSelectListener<String>?) : ModelViewHolder<String>(itemView, listener) {

    override fun configure(item: String, isSelected: Boolean) {
        super.configure(item, isSelected)
        
        // Either view may be absent from the row layout; the safe calls then skip it.
        itemView.findViewById<ImageView>(R.id.selectionIndicator)?.setImageResource(
            if (isSelected) R.drawable.ic_checkmark_green else R.drawable.ic_circle_grey
        )

        itemView.findViewById<TextView>(R.id.titleTextView)?.let{
            it.text = item
        }
    }
}

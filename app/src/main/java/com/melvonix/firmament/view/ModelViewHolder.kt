/*
 * Base row holder that binds a single item.
 */
package com.melvonix.firmament.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.firmament.view.adapter.ArrayAdapter

abstract class ModelViewHolder<T>(itemView: View, @Deprecated("No longer in used") var listener: ArrayAdapter.OnItemSelectListener<T>?) : RecyclerView.ViewHolder(itemView), ViewProtocol<T> {
    /**
     * The selection flag is ignored unless a subclass overrides this; by default it binds the item
     * alone.
     */
    open fun configure(item: T, isSelected: Boolean) {
        return configure(item)
    }

    /**
     * Does nothing by default.
     */
    override fun configure(item: T) {
        //default blank so child does not need to implement
    }
}

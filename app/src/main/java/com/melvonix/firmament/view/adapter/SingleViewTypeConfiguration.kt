/*
 * Implements the configurator for lists where every item shares one layout and holder class, with
 * an optional per-item callback.
 */
package com.melvonix.firmament.view.adapter

import android.view.View
import com.melvonix.firmament.view.ModelViewHolder
import kotlin.reflect.KClass

data class SingleViewTypeConfiguration<T, ViewHolder: ModelViewHolder<out T>>(
    val layout: Int,
    val viewClass: KClass<out ViewHolder>,
    val onViewHolderConfigured: ((T, View, Int) -> Unit)? = null
): ItemViewConfigurator<T, ViewHolder> {

    /**
     * Ignores viewType, since only one configuration exists.
     */
    override fun viewConfigurationForViewType(viewType: Int): ItemViewConfiguration<T, ViewHolder> {
        return ItemViewConfiguration(layout, viewClass)
    }

    override fun layoutForItem(item: T): Int {
        return this.layout
    }

    override fun onViewHolderConfigured(item: T, itemView: View, position: Int) {
        // Runs the interface's empty default first, then the optional lambda, which is skipped
        // when null.
        super.onViewHolderConfigured(item, itemView, position)
        this.onViewHolderConfigured?.invoke(item, itemView, position)
    }
}

/*
 * Lets an adapter pick a layout per item and turn a view type back into its layout and holder
 * class.
 */
package com.melvonix.firmament.view.adapter

import android.view.View
import com.melvonix.firmament.view.ModelViewHolder

interface ItemViewConfigurator<T, ViewHolder : ModelViewHolder<out T>> {
    fun layoutForItem(item: T): Int
    fun viewConfigurationForViewType(viewType: Int): ItemViewConfiguration<T, ViewHolder>
    /**
     * Optional hook that does nothing unless overridden.
     */
    fun onViewHolderConfigured(item: T, itemView: View, position: Int) { }
}

/*
 * Pairs a layout resource with the view holder class built for it.
 */
package com.melvonix.firmament.view.adapter

import com.melvonix.firmament.view.ModelViewHolder
import kotlin.reflect.KClass

data class ItemViewConfiguration<T, ViewHolder: ModelViewHolder<out T>>(val layout: Int, val viewClass: KClass<out ViewHolder>)

/*
 * Bundles a decorator's layout, an optional view holder class, and an optional callback receiving
 * the view and its section.
 */
package com.melvonix.firmament.view.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.reflect.KClass

data class DecoratorViewConfigurator<T, ViewHolder: RecyclerView.ViewHolder>(
    val layout: Int,
    val viewClass: KClass<out ViewHolder>? = null,
    val onViewHolderConfigured: ((View, DataAdapterProtocol.Section<T>) -> Unit)? = null
)

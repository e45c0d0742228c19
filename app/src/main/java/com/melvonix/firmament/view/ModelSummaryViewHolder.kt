/*
 * Row holder that binds a whole list of items rather than one.
 */
package com.melvonix.firmament.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class ModelSummaryViewHolder<in T>(itemView: View) : RecyclerView.ViewHolder(itemView),
    ViewProtocol<List<T>>

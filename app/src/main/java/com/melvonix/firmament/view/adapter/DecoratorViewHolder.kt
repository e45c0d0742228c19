/*
 * A plain view holder that only wraps the given item view.
 */
package com.melvonix.firmament.view.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class DecoratorViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

/*
 * Binds a NotifMessage list item: after the base holder's configure runs, the item goes to the
 * NotifMessageView with id notifMessageView inside the cell.
 */
package com.melvonix.tpg.common.android.view.notifmessage

import android.view.View
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.messaging.NotifMessage

open class NotifMessageViewHolder(itemView: View, listener: ArrayAdapter.OnItemSelectListener<NotifMessage>?) : ModelViewHolder<NotifMessage>(itemView, listener) {

    override fun configure(item: NotifMessage) {
        super.configure(item)
        itemView.findViewById<NotifMessageView>(R.id.notifMessageView).configure(item)
    }
}

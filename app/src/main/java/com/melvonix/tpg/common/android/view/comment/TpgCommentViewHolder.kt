/*
 * A view holder for comment rows. It looks up an optional commentView child once and, after the
 * base binding, passes each comment to it. Rows without that child get only the base binding.
 */
package com.melvonix.tpg.common.android.view.comment

import android.view.View
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.communications.TpgComment

open class TpgCommentViewHolder(
        itemView: View,
        listener: ArrayAdapter.OnItemSelectListener<TpgComment>?
): ModelViewHolder<TpgComment>(itemView, listener) {

    private val commentView: TpgCommentView?

    init {
        commentView = itemView.findViewById(R.id.commentView)
    }

    override fun configure(item: TpgComment) {
        super.configure(item)
        commentView?.configure(item)
    }
}

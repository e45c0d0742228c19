package com.melvonix.tpg.common.android.view.tpgquotation

import android.view.View
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.tpgquotationrequest.TpgQuotationRequestView
import com.melvonix.tpg.domain.logistics.TpgQuotation

/**
 * Quotation cell that also flags its quotation request when comments await reading.
 */
class TransporterQuotationViewHolder(itemView: View, listener: ArrayAdapter.OnItemSelectListener<TpgQuotation>?) : ModelViewHolder<TpgQuotation>(itemView, listener) {

    private val quotationView: TpgQuotationView? = itemView.findViewById(R.id.tpgQuotationView)
    private val quotationRequestView: TpgQuotationRequestView? = itemView.findViewById(R.id.quotationRequestView)

    override fun configure(item: TpgQuotation) {
        super.configure(item)
        this.quotationView?.configure(item)

        // Broadcasts with a new comment whose messages have not been read yet
        val unreadBroadcasts = item.quotationRequest?.actualObject?.quotationBroadcasts?.filter {
            // Unread means never read and of type NEW_COMMENT. Broadcasts with a null actualObject
            // never match, since their activityType is null.
            it.actualObject?.messagesLatestReadAt == null &&
                    it.actualObject?.activityType == "NEW_COMMENT"
        }

        // Needs at least one published comment and one unread broadcast. A missing request or
        // count yields false.
        this.quotationRequestView?.setHasUnreadBroadcasts(
                (item.quotationRequest?.actualObject?.commentsPublishedCount ?: 0) > 0 &&
                        !unreadBroadcasts.isNullOrEmpty()
        )
    }
}

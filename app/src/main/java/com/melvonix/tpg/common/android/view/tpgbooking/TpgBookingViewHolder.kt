/*
 * Binds a booking to a row by configuring the nested TpgBookingView, then setting the title text
 * inside its quotation request view to the slug, or to the title when the slug is null.
 */
package com.melvonix.tpg.common.android.view.tpgbooking

import android.view.View
import android.widget.TextView
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.tpgquotationrequest.TpgQuotationRequestView
import com.melvonix.tpg.domain.logistics.TpgBooking

open class TpgBookingViewHolder(
    itemView : View,
    listener: ArrayAdapter.OnItemSelectListener<TpgBooking>?
) : ModelViewHolder<TpgBooking>(itemView, listener) {
    private var bookingView: TpgBookingView? = itemView.findViewById(R.id.bookingView)

    override fun configure(item: TpgBooking) {
        super.configure(item)
        // This runs before the title write, so any title it sets is replaced.
        bookingView?.configure(item)
        (bookingView?.findViewById<TpgQuotationRequestView>(R.id.quotationRequestView)?.findViewById(R.id.titleTextView) as TextView?)?.text = (item.slug ?: item.title).toString()
    }
}

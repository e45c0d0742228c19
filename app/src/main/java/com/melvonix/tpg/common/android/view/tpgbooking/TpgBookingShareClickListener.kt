/*
 * Forwards a share click to the TpgBookingView's shareSelectAction, along with the captured bitmap
 * and booking.
 */
package com.melvonix.tpg.common.android.view.tpgbooking

import android.graphics.Bitmap
import android.view.View
import com.melvonix.tpg.domain.logistics.TpgBooking

internal class TpgBookingShareClickListener(
    private val bitmap : Bitmap,
    private val bookingView: TpgBookingView,
    private val booking : TpgBooking
) : View.OnClickListener {
    override fun onClick(view : View) {
        // The action is read at click time; if it is null, the click is ignored.
        bookingView.shareSelectAction?.let { it(bitmap, booking) }
    }
}

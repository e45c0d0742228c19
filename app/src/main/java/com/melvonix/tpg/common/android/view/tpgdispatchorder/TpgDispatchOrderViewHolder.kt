/*
 * Fills one list row from a dispatch order. The nested TpgDispatchOrderView first configures
 * itself from the order. This holder then sets that view's photo, booking slug,
 * vehicle-and-manpower line and address text. Each child view is found by id under
 * TpgDispatchOrderView on every bind.
 */
package com.melvonix.tpg.common.android.view.tpgdispatchorder

import android.view.View
import android.widget.TextView
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.tpgitemphoto.TpgItemPhotoView
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder
import com.melvonix.tpg.domain.logistics.displayString

open class TpgDispatchOrderViewHolder(itemView: View, listener: ArrayAdapter.OnItemSelectListener<TpgDispatchOrder>?):
    ModelViewHolder<TpgDispatchOrder>(itemView, listener) {

    override fun configure(item: TpgDispatchOrder) {
        super.configure(item)

        (itemView.findViewById<TpgDispatchOrderView>(R.id.tpgDispatchOrderView)).configure(item)

        // Show the earliest photo of the item, otherwise clear the photo view
        item.booking?.actualObject?.quotationRequest?.actualObject?.item?.actualObject?.photos?.mapNotNull{
            // Photo references that do not resolve are dropped before comparing creation times. If
            // any link in the chain is null, or no photo resolves, the result is null and the
            // photo view is reset.
            it.actualObject
        }?.minByOrNull { photo ->
            photo.createdAt
        }?.let { photo ->
            itemView.findViewById<TpgDispatchOrderView>(R.id.tpgDispatchOrderView)?.findViewById<TpgItemPhotoView>(R.id.itemPhotoView)
                ?.configure(photo)
        } ?: run {
            itemView.findViewById<TpgDispatchOrderView>(R.id.tpgDispatchOrderView)?.findViewById<TpgItemPhotoView>(R.id.itemPhotoView)
                ?.resetView()
        }

        itemView.findViewById<TpgDispatchOrderView>(R.id.tpgDispatchOrderView)?.findViewById<TextView>(R.id.bookingSlugTextView)?.let {
            // A missing booking or slug gives an empty string, so the text never shows the word
            // null.
            it.text = item.booking?.actualObject?.slug?.toString() ?: ""
        }

        // Example: vehicle number V12 with required manpower 3 gives "V12, 3 manpower required".
        // Without a vehicle, only the manpower part appears. Missing manpower counts as 0.
        buildList<String?> {
            item.vehicle?.actualObject?.let { add(it.vehicleNumber) }
            add("${item.booking?.actualObject?.quotationRequest?.actualObject?.item?.actualObject?.requiredManpower ?: 0} manpower required")
        }.let { relevantList ->
            itemView.findViewById<TpgDispatchOrderView>(R.id.tpgDispatchOrderView).findViewById<TextView>(R.id.vehicleAndManpowerTextView)?.let {
                it.text = relevantList.joinToString(", ")
            }
        }

        // Pickup shows the origin address, while Dropoff and PickupAndDropoff show the
        // destination. Any other type leaves the address text unchanged from the previous bind.
        when(item.dispatchType) {
            TpgDispatchOrder.DispatchType.Pickup -> {
                itemView.findViewById<TpgDispatchOrderView>(R.id.tpgDispatchOrderView)
                    .findViewById<TextView>(R.id.relevantAddressTextView)?.text =
                    item.fromAddress?.actualObject?.displayString
            }
            TpgDispatchOrder.DispatchType.Dropoff,
            TpgDispatchOrder.DispatchType.PickupAndDropoff -> {
                itemView.findViewById<TpgDispatchOrderView>(R.id.tpgDispatchOrderView)
                    .findViewById<TextView>(R.id.relevantAddressTextView)?.text =
                    item.toAddress?.actualObject?.displayString
            }
            else -> {}
        }
    }

}

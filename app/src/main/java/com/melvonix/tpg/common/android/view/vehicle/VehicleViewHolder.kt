/*
 * Binds one Vehicle list row. After the base holder handles the selection state, it fills the
 * embedded VehicleView and shows a green check or a grey circle for selection. It then restyles
 * the road-tax expiry line for the list.
 */
package com.melvonix.tpg.common.android.view.vehicle

import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.formatted
import com.melvonix.tpg.domain.profiles.Vehicle
import com.melvonix.tpg.domain.profiles.isRoadTaxExpired

open class VehicleViewHolder(itemView: View, listener: ArrayAdapter.OnItemSelectListener<Vehicle>?)
    : ModelViewHolder<Vehicle>(itemView, listener) {

    override fun configure(item: Vehicle, isSelected: Boolean) {
        super.configure(item, isSelected)

        itemView.findViewById<VehicleView>(R.id.vehicleView).configure(item)

        itemView.findViewById<ImageView>(R.id.selectionIndicator)?.setImageResource(
            (if (isSelected) R.drawable.ic_checkmark_green else R.drawable.ic_circle_grey)
        )

        // This must run after VehicleView.configure, which would otherwise overwrite it; with no
        // expiry date the text is just "Road Tax Expiry Date: ".
        itemView.findViewById<VehicleView>(R.id.vehicleView).roadTaxExpireAtTextView?.text =
            "Road Tax Expiry Date: ${item.roadTaxExpireAt?.formatted() ?: ""}"
        // Replaces the theme colours that VehicleView.configure set with fixed colour resources.
        itemView.findViewById<VehicleView>(R.id.vehicleView).roadTaxExpireAtTextView?.setTextColor(
            if (item.isRoadTaxExpired) ContextCompat.getColor(itemView.context, R.color.colorAlert)
            else ContextCompat.getColor(itemView.context, R.color.colorBlack3)
        )
    }
}

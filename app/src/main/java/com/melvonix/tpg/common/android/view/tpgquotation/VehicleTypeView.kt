/*
 * Shows a vehicle type as a title plus a matching accent icon, inside a layout inflated from an
 * XML attribute. init inflates first and then finds the icon and title views by resource name, so
 * the lookups can see the inflated children. configure fills both views from a vehicle type, and
 * resetView returns them to a placeholder state.
 */
package com.melvonix.tpg.common.android.view.tpgquotation

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.logistics.TpgQuotation

/**
 * Shows a quotation's vehicle type: its title and its icon. Children come from the
 * Firmament_viewLayout attribute and are looked up by name.
 */
class VehicleTypeView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    private var iconImageView: ImageView? = null
    private var titleTextView: TextView? = null

    init {
        context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0).apply {
            try {
                val layoutResId = getResourceId(R.styleable.Firmament_viewLayout, 0)
                if (layoutResId != 0) inflate(context, layoutResId, this@VehicleTypeView)
            } finally {
                recycle()
            }
        }

        iconImageView = findViewById(context.resources.getIdentifier("iconImageView", "id", context.packageName))
        titleTextView = findViewById(context.resources.getIdentifier("titleTextView", "id", context.packageName))
    }

    fun configure(item: TpgQuotation.VehicleType) {
        titleTextView?.text = item.title
        iconImageView?.setImageResource(
            when (item) {
                TpgQuotation.VehicleType.Car -> R.drawable.ic_vehicle_car_accent
                TpgQuotation.VehicleType.FourByFour -> R.drawable.ic_vehicle_4x4_accent
                TpgQuotation.VehicleType.Van -> R.drawable.ic_vehicle_van_accent
                TpgQuotation.VehicleType.Lorry -> R.drawable.ic_vehicle_lorry_accent
                else -> 0
            }
        )
    }

    /**
     * Undoes configure: the title becomes a dash and the icon is removed, so the view keeps
     * nothing from an earlier type.
     */
    fun resetView() {
        titleTextView?.text = "-"
        iconImageView?.setImageDrawable(null)
    }
}

/*
 * A list-row holder that runs the base configure, fills the embedded TpgDriverProfileView and
 * shows a checkmark or grey circle for selection. It then overwrites that view's license-expiry
 * text with a labelled version and applies its own color pair.
 */
package com.melvonix.tpg.common.android.view.tpgdriverprofile

import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.formatted
import com.melvonix.tpg.domain.profiles.TpgDriverProfile
import com.melvonix.tpg.domain.profiles.isLicenseExpired

open class TpgDriverProfileViewHolder(itemView: View, listener: ArrayAdapter.OnItemSelectListener<TpgDriverProfile>?) : ModelViewHolder<TpgDriverProfile>(itemView, listener) {

override fun configure(item: TpgDriverProfile, isSelected: Boolean) {
    super.configure(item, isSelected)

    // The row layout must contain tpgDriverProfileView; if it is missing, this call fails.
    itemView.findViewById<TpgDriverProfileView>(R.id.tpgDriverProfileView).configure(item)

    itemView.findViewById<ImageView>(R.id.selectionIndicator)?.setImageResource(
        if (isSelected) R.drawable.ic_checkmark_green
        else R.drawable.ic_circle_grey
    )

    // This must follow the configure call above, because that call writes the unlabelled date and
    // would replace this text.
    itemView.findViewById<TpgDriverProfileView>(R.id.tpgDriverProfileView).licenseExpireAtTextView?.text = "License Expiry Date: " + item.licenseExpireAt.formatted()

    itemView.findViewById<TpgDriverProfileView>(R.id.tpgDriverProfileView).licenseExpireAtTextView?.setTextColor(
        if (item.isLicenseExpired) ContextCompat.getColor(itemView.context, R.color.colorAlert)
        else ContextCompat.getColor(itemView.context, R.color.colorBlack3)
    )
}
}

/*
 * Row holder that, after the base binding, passes the profile to the row's TpgCustomerProfileView.
 */
package com.melvonix.tpg.common.android.view.tpgcustomerprofile

import android.view.View
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.profiles.TpgCustomerProfile

open class TpgCustomerProfileViewHolder(
    itemView: View,
    listener: ArrayAdapter.OnItemSelectListener<TpgCustomerProfile>?
) : ModelViewHolder<TpgCustomerProfile>(itemView, listener) {
    override fun configure(item: TpgCustomerProfile) {
        super.configure(item)
        // The view is looked up on each bind and not null-checked, so the row layout must contain
        // it.
        itemView.findViewById<TpgCustomerProfileView>(R.id.tpgCustomerProfileView).configure(item)
    }
}

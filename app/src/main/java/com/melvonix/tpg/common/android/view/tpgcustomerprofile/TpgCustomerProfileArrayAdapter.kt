/*
 * Builds an ArrayAdapter for customer profiles with one row layout and holder class, and forwards
 * each row selection to an optional callback.
 */
package com.melvonix.tpg.common.android.view.tpgcustomerprofile

import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.firmament.view.adapter.SingleViewTypeConfiguration
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.profiles.TpgCustomerProfile
import kotlin.reflect.KClass

/**
 * The defaults give the standard profile cell; a custom layout used with the default holder must
 * contain a TpgCustomerProfileView with id tpgCustomerProfileView.
 */
fun ArrayAdapter.Companion.forTpgCustomerProfileList(
    items : Array<TpgCustomerProfile>,
    itemLayout : Int = R.layout.cell_tpg_customer_profile,
    viewHolderClass : KClass<TpgCustomerProfileViewHolder> = TpgCustomerProfileViewHolder::class,
    selectAction: ((TpgCustomerProfile) -> Unit)? = null
) : ArrayAdapter<TpgCustomerProfile> {
    return ArrayAdapter(
        items,
        itemViewConfigurator = SingleViewTypeConfiguration(
            layout = itemLayout,
            viewClass = viewHolderClass
        ),
        selectionListener = object : ArrayAdapter.OnItemSelectListener<TpgCustomerProfile> {
            override fun onSelect(item: TpgCustomerProfile, position: Int) {
                // Without a selectAction, selections are ignored and the position is never passed
                // on.
                selectAction?.let { it(item) }
            }
        }
    )
}

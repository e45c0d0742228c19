/*
 * Builds a list adapter for transporter profiles that has a single row type, made from a layout
 * and a view holder class, and passes each row selection to an optional callback.
 */
package com.melvonix.tpg.common.android.view.tpgtransporterprofile

import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.firmament.view.adapter.SingleViewTypeConfiguration
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.profiles.TpgTransporterProfile
import kotlin.reflect.KClass

fun ArrayAdapter.Companion.forTpgTransporterProfileList(
        items: Array<TpgTransporterProfile>,
        itemLayout: Int = R.layout.cell_tpg_transporter_profile,
        viewHolderClass: KClass<TpgTransporterProfileViewHolder> = TpgTransporterProfileViewHolder::class,
        selectAction: ((model: TpgTransporterProfile) -> Unit)? = null
): ArrayAdapter<TpgTransporterProfile> {
    val itemViewTypeConfiguration = SingleViewTypeConfiguration(
            layout = itemLayout,
            viewClass = viewHolderClass
    )
    return ArrayAdapter<TpgTransporterProfile>(
            items = items,
            itemViewConfigurator = itemViewTypeConfiguration,
            selectionListener = object:ArrayAdapter.OnItemSelectListener<TpgTransporterProfile> {
                override fun onSelect(item: TpgTransporterProfile, position: Int) {
                    // A listener is installed even when selectAction is null, so a tap on a row
                    // then does nothing; the position argument is never passed on.
                    if (selectAction == null) return
                    selectAction(item)
                }
            }
    )
}

/*
 * A list row holder that, when bound, runs the base class configure and then hands the same
 * profile to the TpgTransporterProfileView embedded in the row.
 */
package com.melvonix.tpg.common.android.view.tpgtransporterprofile

import android.view.View
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.profiles.TpgTransporterProfile

open class TpgTransporterProfileViewHolder(itemView: View, listener: ArrayAdapter.OnItemSelectListener<TpgTransporterProfile>?)
    : ModelViewHolder<TpgTransporterProfile>(itemView, listener) {
    //region Properties
    private var transporterProfileView: TpgTransporterProfileView? = null
    //endregion

    //region Constructors and Lifecycles
    init {
        // Find views
        transporterProfileView = itemView.findViewById(R.id.transporterProfileView)
    }
    //endregion

    //region Override ModelViewHolder
    override fun configure(item: TpgTransporterProfile) {
        // The base configure runs first, then the embedded view is filled; if the row layout has
        // no transporterProfileView, only the base step takes effect.
        super.configure(item)
        this.transporterProfileView?.configure(item)
    }
    //endregion
}

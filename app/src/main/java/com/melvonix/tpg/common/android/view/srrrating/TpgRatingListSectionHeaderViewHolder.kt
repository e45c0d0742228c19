/*
 * Cell for the rating section header. The companion names its layout, the holder finds the
 * TpgRatingListSectionHeaderView once at creation, and both configure overloads pass the section
 * straight to that view.
 */
package com.melvonix.tpg.common.android.view.srrrating

import android.view.View
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.packages.discovery.dcvlistsection.DcvListSectionHeaderDisplay
import com.melvonix.tpg.common.android.packages.discovery.dcvlistsection.DcvListSectionHeaderView
import com.melvonix.tpg.common.android.packages.discovery.dcvlistsection.DcvListSectionHeaderViewHolder
import com.melvonix.tpg.packages.discovery.DcvListSection

class TpgRatingListSectionHeaderViewHolder(itemView: View, listener: ArrayAdapter.OnItemSelectListener<DcvListSection>?): DcvListSectionHeaderViewHolder(itemView, listener) {

    companion object: DcvListSectionHeaderDisplay {
        override val layoutResource: Int = R.layout.cell_tpg_rating_list_section_header
    }

    private var ratingListSectionHeaderView: TpgRatingListSectionHeaderView? = itemView.findViewById(R.id.ratingListSectionHeaderView)

    override fun configure(item: DcvListSection, delegate: DcvListSectionHeaderView.Delegate?) {
        // The delegate is ignored, and binding goes through the single-argument overload.
        this.configure(item)
    }

    override fun configure(item: DcvListSection) {
        // The superclass configure is not called here, so all binding is left to the header view
        // itself.
        ratingListSectionHeaderView?.configure(item)
    }
}

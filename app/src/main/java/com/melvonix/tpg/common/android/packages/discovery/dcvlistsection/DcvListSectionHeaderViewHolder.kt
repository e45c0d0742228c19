/*
 * Binds a DcvListSection to the DcvListSectionHeaderView inside its item view by forwarding each
 * configure overload to that view. The companion supplies the cell layout through
 * DcvListSectionHeaderDisplay.
 */
package com.melvonix.tpg.common.android.packages.discovery.dcvlistsection

import android.view.View
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.packages.discovery.DcvListSection
import java.lang.ref.WeakReference

open class DcvListSectionHeaderViewHolder(itemView: View, listener: ArrayAdapter.OnItemSelectListener<DcvListSection>?)
    : ModelViewHolder<DcvListSection>(itemView, listener) {

    companion object : DcvListSectionHeaderDisplay {
        override val layoutResource: Int = R.layout.cell_dcv_list_section_header
    }

    /**
     * This is null when the cell has no listSectionHeaderView, and every configure call then does
     * nothing.
     */
    private var listSectionHeaderView: DcvListSectionHeaderView? = itemView.findViewById(R.id.listSectionHeaderView)
    override fun configure(item: DcvListSection) {
        listSectionHeaderView?.configure(item)
    }

    open fun configure(item: DcvListSection, delegate: DcvListSectionHeaderView.Delegate?) {
        listSectionHeaderView?.configure(item)
        // A null delegate is still wrapped, so the view gets a non-null reference whose get()
        // returns null.
        listSectionHeaderView?.delegate = WeakReference(delegate)
    }

    open fun configure(title: String, item: DcvListSection) {
        listSectionHeaderView?.configure(title, item)
    }

}

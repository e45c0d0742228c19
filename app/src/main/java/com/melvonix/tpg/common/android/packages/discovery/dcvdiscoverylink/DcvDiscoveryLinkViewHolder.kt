/*
 * Binds discovery link items in an adapter list by forwarding each item to the embedded link view.
 * Its companion picks a cell layout and an item size for each discovery layout type; the size is
 * derived from the parent's width.
 */
package com.melvonix.tpg.common.android.packages.discovery.dcvdiscoverylink

import android.graphics.Rect
import android.util.Size
import android.view.View
import android.view.ViewGroup

import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.packages.discovery.discoverable.DiscoverableDisplay
import com.melvonix.tpg.packages.discovery.DcvDiscoveryLink
import com.melvonix.tpg.packages.discovery.DcvListSection

import kotlin.math.roundToInt

open class DcvDiscoveryLinkViewHolder(itemView: View, listener: ArrayAdapter.OnItemSelectListener<DcvDiscoveryLink>?): ModelViewHolder<DcvDiscoveryLink>(itemView, listener) {

    private var discoveryLinkView: DcvDiscoveryLinkView? = null

    companion object: DiscoverableDisplay {
        /**
         * Any other type, including MEDIUM_GRID, falls back to the small list cell.
         */
        override fun discoverableLayoutResource(layoutType: DcvListSection.DiscoveryLayout): Int {
            return when (layoutType) {
                DcvListSection.DiscoveryLayout.SMALL_LIST -> R.layout.cell_dcv_discovery_link_small_list
                DcvListSection.DiscoveryLayout.SMALL_GRID -> R.layout.cell_dcv_discovery_link_small_grid
                DcvListSection.DiscoveryLayout.LARGE_GRID -> R.layout.cell_dcv_discovery_link_large_grid
                else -> R.layout.cell_dcv_discovery_link_small_list
            }
        }

        /**
         * Widths use integer division. For a 1000-wide parent, SMALL_GRID gives 333 wide and
         * MEDIUM_GRID gives 500, both with wrap-content height. LARGE_GRID gives 1000 by 600 (0.6
         * of the width, rounded). Any other type gives the full width with wrap-content height.
         */
        override fun discoverableItemSize(layoutType: DcvListSection.DiscoveryLayout, parentSize: Size): Size {
            return when (layoutType) {
                DcvListSection.DiscoveryLayout.SMALL_GRID -> Size(parentSize.width/3, ViewGroup.LayoutParams.WRAP_CONTENT)
                DcvListSection.DiscoveryLayout.MEDIUM_GRID -> Size(parentSize.width/2, ViewGroup.LayoutParams.WRAP_CONTENT)
                DcvListSection.DiscoveryLayout.LARGE_GRID -> Size(parentSize.width, (parentSize.width*0.6).roundToInt())
                else -> Size(parentSize.width, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    init {
        discoveryLinkView = itemView.findViewById(R.id.discoveryLinkView)
    }

    /**
     * The base class is configured first, then the item is passed to the link view if the cell
     * layout contains one.
     */
    override fun configure(item: DcvDiscoveryLink) {
        super.configure(item)
        discoveryLinkView?.configure(item)
    }
}

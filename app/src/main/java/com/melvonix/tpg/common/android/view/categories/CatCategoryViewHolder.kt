/*
 * Binds a CatCategory to a list cell by finding the CatCategoryView under R.id.categoryView and
 * forwarding configure and selection to it. The companion object acts as the DiscoverableDisplay
 * for categories: for each DiscoveryLayout it picks the cell layout resource and the item size
 * taken from the parent's size.
 */
package com.melvonix.tpg.common.android.view.categories

import android.util.Size
import android.view.View
import android.view.ViewGroup

import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.packages.discovery.discoverable.DiscoverableDisplay
import com.melvonix.tpg.packages.categories.CatCategory
import com.melvonix.tpg.packages.discovery.DcvListSection
import com.melvonix.tpg.packages.discovery.DcvListSection.DiscoveryLayout

open class CatCategoryViewHolder(
        itemView: View,
        listener: ArrayAdapter.OnItemSelectListener<CatCategory>?
) : ModelViewHolder<CatCategory>(itemView, listener) {

    private var categoryView: CatCategoryView? = null

    /**
     * If the cell layout has no categoryView, the field stays null and both configure overrides
     * only run the base class.
     */
    init {
        categoryView = itemView.findViewById(R.id.categoryView)
    }

    override fun configure(item: CatCategory) {
        // The base class is configured before the inner view is filled.
        super.configure(item)
        categoryView?.configure(item)
    }

    override fun configure(item: CatCategory, isSelected: Boolean) {
        super.configure(item, isSelected)
        // Assigning isSelected calls CatCategoryView.setSelected, which swaps the checkmark
        // drawable.
        categoryView?.isSelected = isSelected
    }

    companion object : DiscoverableDisplay {
        override fun discoverableLayoutResource(layoutType: DcvListSection.DiscoveryLayout): Int {
            // The when has no else branch, so each DiscoveryLayout value needs its own branch here
            // and a new value must get a layout mapping.
            return when (layoutType) {
                DiscoveryLayout.SMALL_GRID -> R.layout.cell_cat_category_small_grid
                DiscoveryLayout.MEDIUM_GRID -> R.layout.cell_cat_category_medium_grid
                DiscoveryLayout.LARGE_GRID -> R.layout.cell_cat_category_large_grid

                DiscoveryLayout.SMALL_HORIZONTAL_GRID -> R.layout.cell_cat_category_small_horizontal_grid
                DiscoveryLayout.MEDIUM_HORIZONTAL_GRID -> R.layout.cell_cat_category_medium_horizontal_grid
                DiscoveryLayout.LARGE_HORIZONTAL_GRID -> R.layout.cell_cat_category_large_horizontal_grid

                DiscoveryLayout.SMALL_LIST -> R.layout.cell_cat_category_small_list
                DiscoveryLayout.MEDIUM_LIST -> R.layout.cell_cat_category_medium_list
                DiscoveryLayout.LARGE_LIST -> R.layout.cell_cat_category_large_list
            }
        }

        /**
         * Width is split by integer division and height is the WRAP_CONTENT constant, not pixels;
         * for a parent 1000 wide, SMALL_GRID gives 250, MEDIUM_GRID 333 and every other layout,
         * including LARGE_GRID, the full 1000.
         */
        override fun discoverableItemSize(layoutType: DiscoveryLayout, parentSize: Size): Size {
            return when (layoutType) {
                DiscoveryLayout.SMALL_GRID -> Size(parentSize.width / 4, ViewGroup.LayoutParams.WRAP_CONTENT)
                DiscoveryLayout.MEDIUM_GRID -> Size(parentSize.width / 3, ViewGroup.LayoutParams.WRAP_CONTENT)

                else -> Size(parentSize.width, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }
}

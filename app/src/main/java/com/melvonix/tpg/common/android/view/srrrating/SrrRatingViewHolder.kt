/*
 * Recycler cell for an SrrRating. The holder finds the SrrRatingView once, when it is created, and
 * on each bind forwards the item to it after the base holder's configure.
 */
package com.melvonix.tpg.common.android.view.srrrating

import android.view.View
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.packages.discovery.discoverable.DiscoverableDisplay
import com.melvonix.tpg.packages.discovery.DcvListSection
import com.melvonix.tpg.packages.ratings.SrrRating

open class SrrRatingViewHolder(itemView: View, listener: ArrayAdapter.OnItemSelectListener<SrrRating>?): ModelViewHolder<SrrRating>(itemView, listener) {
    companion object: DiscoverableDisplay {
        /**
         * Every layout type, SMALL_LIST or any other, maps to the same small-list cell layout.
         */
        override fun discoverableLayoutResource(layoutType: DcvListSection.DiscoveryLayout): Int {
            return when (layoutType) {
                DcvListSection.DiscoveryLayout.SMALL_LIST -> R.layout.cell_srr_rating_small_list
                else -> R.layout.cell_srr_rating_small_list
            }
        }
    }

    /**
     * This is null if the inflated cell has no ratingView, and configure then only runs the base
     * binding.
     */
    private var ratingView: SrrRatingView? = itemView.findViewById(R.id.ratingView)

    override fun configure(item: SrrRating) {
        super.configure(item)
        ratingView?.configure(item)
    }
}

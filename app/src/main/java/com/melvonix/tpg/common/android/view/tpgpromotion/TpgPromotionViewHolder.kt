package com.melvonix.tpg.common.android.view.tpgpromotion

import android.view.View
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.packages.discovery.discoverable.DiscoverableDisplay
import com.melvonix.tpg.domain.merchantable.TpgPromotion
import com.melvonix.tpg.packages.discovery.DcvListSection

/**
 * Binds a TpgPromotion cell by forwarding the item to the TpgPromotionView inside it.
 */
class TpgPromotionViewHolder(itemView: View, listener: ArrayAdapter.OnItemSelectListener<TpgPromotion>?) : ModelViewHolder<TpgPromotion>(itemView, listener) {
    private val promotionView: TpgPromotionView

    init {
        // Assigned to a non-null property, so the cell layout must contain R.id.promotionView or
        // construction fails.
        this.promotionView = itemView.findViewById(R.id.promotionView)
    }

    override fun configure(item: TpgPromotion) {
        super.configure(item)
        this.promotionView.configure(item)
    }

    companion object : DiscoverableDisplay {
        /**
         * Every layout type currently maps to the small-list cell.
         */
        override fun discoverableLayoutResource(layoutType: DcvListSection.DiscoveryLayout): Int {
            return when (layoutType) {
                DcvListSection.DiscoveryLayout.SMALL_LIST -> R.layout.cell_tpg_promotion_small_list
                else -> {
                    R.layout.cell_tpg_promotion_small_list
                }
            }
        }
    }
}

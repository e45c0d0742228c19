/*
 * Maps each discovery type to its view holder, once as the display object and once as the holder
 * class, and tells which layouts scroll horizontally. Both when expressions have no else branch,
 * so a new DiscoveryType does not compile until it is added to both.
 */
@file:JvmName("DiscoverableDisplayKt")

package com.melvonix.tpg.common.android.packages.discovery.discoverable

import androidx.recyclerview.widget.RecyclerView
import com.melvonix.tpg.common.android.packages.discovery.dcvdiscoverylink.DcvDiscoveryLinkViewHolder
import com.melvonix.tpg.common.android.view.categories.CatCategoryViewHolder
import com.melvonix.tpg.common.android.view.srrrating.SrrRatingViewHolder
import com.melvonix.tpg.common.android.view.tpgpromotion.TpgPromotionViewHolder
import com.melvonix.tpg.packages.discovery.DcvListSection
import kotlin.reflect.KClass

/**
 * Each branch names a view holder class as a value, so it yields that class's companion object,
 * which must implement DiscoverableDisplay.
 */
fun DcvListSection.DiscoveryType.discoverableDisplayImpl(): DiscoverableDisplay {
    return when (this) {
        DcvListSection.DiscoveryType.LINK -> DcvDiscoveryLinkViewHolder
        DcvListSection.DiscoveryType.PROMOTION -> TpgPromotionViewHolder
        DcvListSection.DiscoveryType.RATING -> SrrRatingViewHolder
        DcvListSection.DiscoveryType.CATEGORY -> CatCategoryViewHolder
    }
}

/**
 * Keep these pairs in step with discoverableDisplayImpl, so a type's class and its display object
 * match.
 */
fun DcvListSection.DiscoveryType.viewClass(): KClass<out RecyclerView.ViewHolder> {
    return when (this) {
        DcvListSection.DiscoveryType.LINK -> DcvDiscoveryLinkViewHolder::class
        DcvListSection.DiscoveryType.PROMOTION -> TpgPromotionViewHolder::class
        DcvListSection.DiscoveryType.RATING -> SrrRatingViewHolder::class
        DcvListSection.DiscoveryType.CATEGORY -> CatCategoryViewHolder::class
    }
}

/**
 * True only for the three horizontal grid layouts; a new list is built on every read.
 */
val DcvListSection.DiscoveryLayout.isHorizontal: Boolean
    get() = listOf(DcvListSection.DiscoveryLayout.SMALL_HORIZONTAL_GRID, DcvListSection.DiscoveryLayout.MEDIUM_HORIZONTAL_GRID, DcvListSection.DiscoveryLayout.LARGE_HORIZONTAL_GRID).contains(this)

/*
 * Maps a section's headerViewName to a header holder class, then to that class's companion
 * display, so callers get both the holder type and its layout. Unknown or null names fall back to
 * the default header.
 */
package com.melvonix.tpg.common.android.packages.discovery.dcvlistsection

import com.melvonix.tpg.common.android.view.srrrating.TpgRatingListSectionHeaderView
import com.melvonix.tpg.common.android.view.srrrating.TpgRatingListSectionHeaderViewHolder
import com.melvonix.tpg.packages.discovery.DcvListSection
import kotlin.reflect.KClass

val DcvListSection.headerViewClass : KClass<out DcvListSectionHeaderViewHolder>
    get() {
        return when(headerViewName) {
            // Names are matched against simple class names, so renaming a view class changes which
            // holder is picked.
            DcvListSectionHeaderView::class.simpleName -> { DcvListSectionHeaderViewHolder::class }
            TpgRatingListSectionHeaderView::class.simpleName -> { TpgRatingListSectionHeaderViewHolder::class }
            else -> DcvListSectionHeaderViewHolder::class
        }
    }

val DcvListSection.headerDisplayImpl : DcvListSectionHeaderDisplay
    get() {
        // Each companion object is returned by its class name, giving the
        // DcvListSectionHeaderDisplay for that holder.
        return when(headerViewClass) {
            DcvListSectionHeaderViewHolder::class -> DcvListSectionHeaderViewHolder
            TpgRatingListSectionHeaderViewHolder::class -> TpgRatingListSectionHeaderViewHolder
            else -> DcvListSectionHeaderViewHolder
        }
    }

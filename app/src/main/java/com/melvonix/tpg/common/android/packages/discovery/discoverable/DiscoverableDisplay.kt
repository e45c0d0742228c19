/*
 * Describes how each discovery layout is sized and spaced. An implementer supplies only the layout
 * resource, and the default methods give spacing and size per layout type, with any other layout
 * falling back to zero spacing and full width.
 */
package com.melvonix.tpg.common.android.packages.discovery.discoverable

import android.graphics.Rect
import android.util.Size
import android.view.ViewGroup
import com.melvonix.tpg.packages.discovery.DcvListSection
import kotlin.math.roundToInt

interface DiscoverableDisplay {
    fun discoverableLayoutResource(layoutType: DcvListSection.DiscoveryLayout): Int
    /**
     * Returns the same inset on all four sides: 4 for SMALL_GRID, 8 for MEDIUM_GRID, and an empty
     * Rect otherwise.
     */
    fun discoverableInterItemSpacing(layoutType: DcvListSection.DiscoveryLayout): Rect {
        return when (layoutType) {
            DcvListSection.DiscoveryLayout.SMALL_GRID -> Rect(4, 4, 4, 4)
            DcvListSection.DiscoveryLayout.MEDIUM_GRID -> Rect(8, 8, 8, 8)
            else -> Rect()
        }
    }
    /**
     * Width uses integer division, so a 1081-wide parent gives 270 for SMALL_GRID. A 1080-wide
     * parent gives LARGE_GRID 1080 by 648. Other heights are the WRAP_CONTENT constant, not a
     * pixel value.
     */
    fun discoverableItemSize(layoutType: DcvListSection.DiscoveryLayout, parentSize: Size): Size {
        return when (layoutType) {
            DcvListSection.DiscoveryLayout.SMALL_GRID -> Size(parentSize.width / 4, ViewGroup.LayoutParams.WRAP_CONTENT)
            DcvListSection.DiscoveryLayout.MEDIUM_GRID -> Size(parentSize.width / 2, ViewGroup.LayoutParams.WRAP_CONTENT)
            DcvListSection.DiscoveryLayout.LARGE_GRID -> Size(parentSize.width, (parentSize.width * 0.6).roundToInt())
            else -> Size(parentSize.width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}

/*
 * Hook to customise an item view for its discoverable.
 */
package com.melvonix.tpg.common.android.packages.discovery.discoverable

import android.view.View
import com.melvonix.tpg.packages.discovery.Discoverable

interface DiscoverableViewConfiguration {
    fun onConfigureView(discoverable: Discoverable, itemView: View)
}

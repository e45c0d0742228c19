/*
 * Callback fired when a discoverable is chosen, given its section too.
 */
package com.melvonix.tpg.common.android.packages.discovery.discoverable

import com.melvonix.tpg.packages.discovery.DcvListSection
import com.melvonix.tpg.packages.discovery.Discoverable

interface DiscoverableSelectListener {
    fun onSelect(discoverable: Discoverable, section: DcvListSection)
}

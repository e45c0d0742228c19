/*
 * An adapter for a carousel that flattens every section with cached items into one running item
 * sequence. setSections rebuilds one group per section, then replaces the selection and refreshes.
 * The count and display lookups flatten all groups on every call, so positions span sections,
 * while groupAtViewPosition always reports the first group.
 */
package com.melvonix.tpg.common.android.packages.discovery.discoverable

import com.melvonix.tpg.packages.discovery.DcvListSection
import com.melvonix.tpg.packages.discovery.Discoverable
import com.melvonix.tpg.packages.discovery.actualDiscoverable

class DiscoverableCarouselAdapter(itemViewConfiguration: DiscoverableViewConfiguration? = null,
                                  selectAction: DiscoverableSelectListener? = null)
    : DiscoverableAdapter(itemViewConfiguration, selectAction) {

    override fun groupAtViewPosition(position: Int): DiscoverableGroup {
        // first() throws when no section had cached items.
        return discoverables.first()
    }

    override fun setSections(listSections: List<DcvListSection>, selectedItems: List<Discoverable>) {
        discoverables.clear()
        discoverySections.clear()

        listSections.filter { !it.cachedItems.isNullOrEmpty() }.forEach {

            // mapNotNull drops cached items that actualDiscoverable cannot convert.
            var discoverableItems: List<Discoverable> = it.cachedItems.mapNotNull { cachedItem -> it.itemType.actualDiscoverable(cachedItem) }
            it.getClientSortOverride()?.let { sortComparator ->
                discoverableItems = discoverableItems.sortedWith(sortComparator)
            }
            // Manual ordering runs after the client sort, and sortedBy is stable. For example,
            // with ordering [b, a] and items a, c, b, the keys are 1, MAX and 0, giving b, a, c.
            if (it.manualOrdering.isNotEmpty()) {
                // Items missing from the manual ordering go last
                discoverableItems = discoverableItems.sortedBy { discoverable ->
                    val position = it.manualOrdering.indexOf(discoverable?.id)
                    if (position > -1) {
                        position
                    } else {
                        Int.MAX_VALUE
                    }
                }
            }

            discoverables.add(DiscoverableGroup(null, it, discoverableItems.toMutableList()))
            discoverySections.add(it)
        }

        selectedDiscoverables.clear()
        selectedDiscoverables.addAll(selectedItems)

        notifyDataSetChanged()
    }

    override fun layoutResourceForSection(listSection: DcvListSection): Int? {
        // Returns null when no view configuration matches both the item type and the layout type.
        return itemViewTypes[listSection.itemType]?.firstOrNull { it.layoutType == listSection.layoutType }?.layout
    }

    override fun getItemCount(): Int {
        return discoverables.flatMap { it.items }.size
    }

    override fun itemCount(section: Int): Int {
        // The section index is ignored, so the count always covers all groups.
        return discoverables.flatMap { it.items }.size
    }

    override fun displayItemAtViewPosition(position: Int): Any? {
        // getOrNull returns null for positions past the flattened end.
        return discoverables.flatMap { it.items }.getOrNull(position)
    }
}

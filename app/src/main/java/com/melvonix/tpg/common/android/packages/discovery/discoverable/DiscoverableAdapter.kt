/*
 * Flattens a list of DcvListSection objects into RecyclerView rows and binds them. setSections
 * turns each section into one or more DiscoverableGroup entries. Each group then yields an
 * optional header row, followed by either a single carousel row when its layout is horizontal, or
 * one row per item. The row lookups, getItemCount and the DataAdapterProtocol methods all walk
 * discoverables in this same order, so they must stay in step. View types are layout resource ids:
 * getItemViewType picks or lazily registers one and records header classes, and onCreateViewHolder
 * maps the id back to a ViewHolder class by reflection.
 */
package com.melvonix.tpg.common.android.packages.discovery.discoverable

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.DataAdapterProtocol
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.packages.discovery.dcvlistsection.DcvListSectionHeaderView
import com.melvonix.tpg.common.android.packages.discovery.dcvlistsection.DcvListSectionHeaderViewHolder
import com.melvonix.tpg.common.android.packages.discovery.dcvlistsection.headerDisplayImpl
import com.melvonix.tpg.common.android.packages.discovery.dcvlistsection.headerViewClass
import com.melvonix.tpg.packages.discovery.DcvListSection
import com.melvonix.tpg.packages.discovery.DcvListSection.DiscoveryLayout
import com.melvonix.tpg.packages.discovery.DcvListSection.DiscoveryType
import com.melvonix.tpg.packages.discovery.Discoverable
import com.melvonix.tpg.packages.discovery.actualDiscoverable

import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.primaryConstructor

/**
 * Serves both RecyclerView.Adapter and DataAdapterProtocol. Positions in either API are view row
 * positions with headers included, while DataAdapterProtocol section indices are group indices.
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
open class DiscoverableAdapter(
    private val itemViewConfiguration: DiscoverableViewConfiguration? = null,
    private val selectListener: DiscoverableSelectListener? = null,
    private val sectionHeaderDelegate: DcvListSectionHeaderView.Delegate? = null,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DataAdapterProtocol {
    /**
     * One block of rows, where a non-null title adds a header row before the items. A grouped
     * section produces several groups that share the same section.
     */
    protected data class DiscoverableGroup(val title: String?, val section: DcvListSection, val items: List<Discoverable>)
    /**
     * The layout resource doubles as the RecyclerView view type, and onCreateViewHolder finds
     * viewClass by matching it.
     */
    data class ViewType(val layoutType: DcvListSection.DiscoveryLayout, val layout: Int, val viewClass: KClass<out RecyclerView.ViewHolder>)

    // Store discoverables local and quickly query for items or layout
    protected var discoverySections: MutableList<DcvListSection> = mutableListOf()
    /**
     * Rebuilt by setSections; its order defines the view row order.
     */
    protected var discoverables: MutableList<DiscoverableGroup> = mutableListOf()
    /**
     * Matched by id rather than equality in onBindViewHolder.
     */
    protected var selectedDiscoverables: MutableList<Discoverable> = mutableListOf()

    // Register view types by item type and layout type
    protected var itemViewTypes: MutableMap<DiscoveryType, MutableList<ViewType>> = mutableMapOf()
    /**
     * Filled by getItemViewType when a header row is typed, so onCreateViewHolder can resolve a
     * header layout id back to its holder class.
     */
    protected var headerViewClasses: MutableMap<Int, KClass<out DcvListSectionHeaderViewHolder>> = mutableMapOf()

    /**
     * Register a view class for the DiscoveryType and layout type, replacing any view
     * previously registered for that layout type.
     *
     * @param itemType The type of Discovery for this item view type
     * @param layoutType The layout type supported by this view
     * @param layout The layout resource used when a section's DiscoveryLayout matches the provided layout type
     * @param viewClass The ViewHolder class, constructed with the inflated view
     */
    fun registerItemViewType(itemType: DiscoveryType, layoutType: DiscoveryLayout, layout: Int, viewClass: KClass<out RecyclerView.ViewHolder>) {
        /**
         * A missing list is created here and stored back below, so the first registration for an
         * item type also creates its map entry.
         */
        val array: MutableList<ViewType> = itemViewTypes[itemType] ?: mutableListOf()
        array.removeAll { it.layoutType == layoutType } // Remove a Layout for a given type and section layout so we can change
        array.add(ViewType(layoutType, layout, viewClass))
        itemViewTypes[itemType] = array
    }

    /**
     * Replaces all content and selection, then refreshes the whole list. Each section is mapped,
     * sorted, and then either split by groupByKey or kept as one group.
     */
    open fun setSections(listSections: List<DcvListSection>, selectedItems: List<Discoverable> = listOf()) {
        this.discoverables.clear()
        this.discoverySections.clear()

        listSections.forEach { section ->
            // Apply the client sort if provided, then the ordering specified in the section itself if available
            var discoverables = section.cachedItems.mapNotNull { section.itemType.actualDiscoverable(it) }
            section.getClientSortOverride()?.let {
                discoverables = discoverables.sortedWith(it)
            }
            // Manual ordering is applied after the client sort and wins over it. Ids found in
            // manualOrdering sort by their index, while unknown ids get Int.MAX_VALUE and, since
            // sortedBy is stable, keep their client-sort order at the end. Example: ordering [b,
            // a] with items [a, c, b] gives keys 1, MAX, 0 and the result [b, a, c].
            if (section.manualOrdering.isNotEmpty()) {
                discoverables = discoverables.sortedBy {
                    section.manualOrdering.indexOf(it.id).let {
                        if (it > -1) {
                            return@let it
                        } else {
                            return@let Int.MAX_VALUE
                        }
                    }
                }
            }
            // With a group-by key, the section's own title becomes a header-only group with no
            // items, added only when the title is non-empty. Each non-empty run then gets its own
            // group titled by its group-by value; that value may be null, and such a group has no
            // header row.
            section.groupByKey?.let { groupByKey ->
                // Add the base section, followed by one group per group-by value
                section.title?.let {
                    if (it.isNotEmpty()) {
                        this.discoverables.add(DiscoverableGroup(it, section, mutableListOf()))
                        this.discoverySections.add(section)
                    }
                }
                sectionsFromDiscoverables(discoverables, groupByKey).forEach { groupSection ->
                    if (groupSection.items.isNotEmpty())
                        this.discoverables.add(DiscoverableGroup(groupSection.title, section, groupSection.items.toMutableList()))
                }
            } ?: run {
                // Ungrouped sections are dropped when empty unless minimumItemCount is 0. Their
                // title defaults to an empty string, so they always get a header row.
                if (discoverables.isNotEmpty() || section.minimumItemCount == 0) {
                    this.discoverables.add(DiscoverableGroup(section.title ?: "", section, discoverables.toMutableList()))
                    this.discoverySections.add(section)
                }
            }

        }
        // Handle selected state
        this.selectedDiscoverables.clear()
        this.selectedDiscoverables.addAll(selectedItems)
        notifyDataSetChanged()
    }


    /**
     * Finds the group that owns a view row by building one entry per row, in the same order that
     * getItemCount counts. get throws for a position past the end.
     */
    open protected fun groupAtViewPosition(position: Int) : DiscoverableGroup {
        return this.discoverables.flatMap {
            val array = mutableListOf<DiscoverableGroup>()
            if (it.title != null) {
                array.add(it)
            }
            // A horizontal group takes a single row regardless of how many items it has.
            if (it.section.layoutType.isHorizontal) {
                array.addAll(listOf(it))
            } else {
                array.addAll(it.items.map { _ -> it })
            }
            return@flatMap array
        }.get(position)
    }

    /**
     * Header rows yield the section's headerViewClass as a marker, which getItemViewType compares
     * against. A horizontal row yields its first item, or null when the group is empty, and
     * out-of-range positions yield null.
     */
    open fun displayItemAtViewPosition(position: Int) : Any? {
        return this.discoverables.flatMap {
            var array = mutableListOf<Any?>()
            if (it.title != null) {
                array.add(it.section.headerViewClass)
            }
            if (it.section.layoutType.isHorizontal) {
                array.add(it.items.firstOrNull())
            } else {
                array.addAll(it.items)
            }
            return@flatMap array
        }.getOrNull(position)
    }

    /**
     * Horizontal sections always use the carousel cell. Other sections use the layout registered
     * for their item type and layout type, or null when none is registered yet.
     */
    open fun layoutResourceForSection(listSection: DcvListSection) : Int? {
        when (listSection.layoutType.isHorizontal) {
            false -> return this.itemViewTypes[listSection.itemType]?.firstOrNull { it.layoutType == listSection.layoutType }?.layout
            true -> return R.layout.cell_dcv_list_section_carousel
        }
    }

    fun listSectionAtViewPosition(position: Int) : DcvListSection {
        return this.groupAtViewPosition(position).section
    }

    // MARK: - DataAdapterProtocol

    override fun sectionCount(): Int {
        return this.discoverables.size
    }

    /**
     * Counts the rows of one group, header included. For example, a titled vertical group with 3
     * items gives 1 + 3 = 4, and a titled horizontal one gives 2. An unknown section index gives
     * 0.
     */
    override fun itemCount(section: Int): Int {
        return this.discoverables.getOrNull(section)?.let {
            val headerOffset = if (it.title != null) 1 else 0
            val groupOffset = if (it.section.layoutType.isHorizontal) 1 else it.items.size
            return headerOffset + groupOffset
        } ?: 0
    }

    override fun <Model> section(position: Int): DataAdapterProtocol.Section<Model> {
        // The cast checks only that items is a List, since Model is erased at runtime.
        return DataAdapterProtocol.Section(items = this.discoverables[position].items as? List<Model> ?: listOf())
    }

    /**
     * One entry per view row: a section's title, then its items, or only the first item of a
     * horizontal group, which occupies one row.
     */
    private fun rowModels(): List<Any?> {
        return this.discoverables.flatMap {
            val array = mutableListOf<Any?>()
            if (it.title != null) {
                array.add(it.title)
            }
            if (it.section.layoutType.isHorizontal) {
                array.add(it.items.firstOrNull())
            } else {
                array.addAll(it.items)
            }
            return@flatMap array
        }
    }

    override fun <Model> model(position: Int): Model? {
        // Header rows hold a title string, so they give null; get throws past the end.
        return (rowModels().get(position) as? Discoverable) as? Model
    }

    override fun <Model> positionForItem(item: Model): Int {
        // Non-Discoverable arguments give -1. Otherwise the index is found by equals across all
        // rows, headers included, and is -1 when the item is absent.
        val item = item as? Discoverable ?: return -1
        return rowModels().indexOf(item)
    }

    // MARK: - RecyclerView.Adapter

    override fun getItemCount(): Int {
        // Must match the row lists built by groupAtViewPosition and displayItemAtViewPosition.
        var itemCount = 0
        discoverables.forEach {
            if (it.title != null)
                itemCount++
            if (it.section.layoutType.isHorizontal) {
                itemCount++
            } else {
                itemCount+= it.items.size
            }
        }
        return itemCount
    }

    override fun getItemViewType(position: Int): Int {
        val group = groupAtViewPosition(position)
        val displayItem = displayItemAtViewPosition(position)

        val headerVC = group.section.headerViewClass
        // Header rows are recognised by the marker from displayItemAtViewPosition, and the header
        // layout id is remembered with its class for onCreateViewHolder.
        if (displayItem == headerVC) {
            val layoutResource = group.section.headerDisplayImpl.layoutResource
            headerViewClasses.put(layoutResource, headerVC)
            return layoutResource
        }
        // When no layout is registered for this item type and layout type, one is registered from
        // the type's display implementation and then looked up again. If that still finds none, 0
        // is returned, which onCreateViewHolder treats as the default layout.
        layoutResourceForSection(group.section)?.let { return it } ?: run {

        val display = group.section.itemType.discoverableDisplayImpl()
            registerItemViewType(
            group.section.itemType,
            group.section.layoutType,
            display.discoverableLayoutResource(group.section.layoutType),
            group.section.itemType.viewClass()
        )
            return layoutResourceForSection(group.section) ?: 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflate the registered layout, falling back to the default discoverable view
        val view = LayoutInflater.from(parent.context)
            .inflate(if (viewType != 0) viewType else R.layout.view_discoverable_default, parent, false)
        // Carousel rows bypass the registries and get the configuration and select listener given
        // to this adapter.
        if (viewType == R.layout.cell_dcv_list_section_carousel) {
            return DiscoverableCarouselViewHolder(
                view,
                itemViewConfiguration,
                selectListener
            )
        }
        // Header classes are looked up first. Otherwise the first registered ViewType across all
        // item types with this layout id is used, so only one class per layout id can be reached.
        var viewTypeClass = headerViewClasses[viewType] ?: itemViewTypes.values.flatten().firstOrNull { it.layout == viewType }?.viewClass
        // The primary constructor is called with the view and null. A missing class gives a plain
        // ViewHolder, which onBindViewHolder leaves unbound.
        val viewHolder = viewTypeClass?.primaryConstructor?.call(view, null)
        return viewHolder ?: object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val group = groupAtViewPosition(position)
        val displayItem = displayItemAtViewPosition(position)

        if (holder is DcvListSectionHeaderViewHolder) {
            // A blank title, or the section's own title, configures the section header with the
            // delegate. Any other title is a group-by value and is shown instead.
            if (group.title.isNullOrBlank() || group.title == group.section.title) {
                holder.configure(group.section, sectionHeaderDelegate)
            } else {
                holder.configure(group.title, group.section)
            }
            sectionHeaderDelegate?.onConfigureHeaderView(group.section, group.title, holder.itemView)
            return
        }


        val isSelected = selectedDiscoverables.any { it.id == (displayItem as? Discoverable)?.id }

        // Holders that are neither carousels nor ModelViewHolders return here, without a click
        // listener or view configuration.
        when (holder) {
            is DiscoverableCarouselViewHolder -> holder.configure(group.section)
            is ModelViewHolder<*> -> (displayItem as? Discoverable)?.let {
                (holder as? ModelViewHolder<Discoverable>)?.configure(it, isSelected)
            }
            else -> return
        }
        (displayItem as? Discoverable)?.let { discoverable ->
            holder.itemView.setOnClickListener {
                // The click uses the position captured at bind time to find the section. For a
                // carousel row the display item is the group's first item, so this listener and
                // onConfigureView receive that item.
                selectListener?.onSelect(
                    discoverable,
                    listSectionAtViewPosition(position)
                )
            }
            itemViewConfiguration?.onConfigureView(discoverable, holder.itemView)
        }

    }

    companion object {

        // Splits the discoverables into consecutive runs that share the same group-by value
        private fun sectionsFromDiscoverables(discoverables: List<Discoverable>, groupByKey: KMutableProperty1<out Discoverable, *>): List<Section> {
            val sections = mutableListOf<Section>()

            discoverables.forEach {
                // The property value becomes the title through toString, and a null value gives a
                // null title.
                val sectionTitle = (groupByKey as? KMutableProperty1<Discoverable, *>)?.get(it)?.toString()
                val lastSection = sections.lastOrNull()
                // Only adjacent items merge, so values x, x, y, x give three runs titled x, y, x.
                // Getting one group per value needs the items already ordered by the key.
                if (lastSection == null || lastSection.title != sectionTitle) {
                    sections.add(Section(sectionTitle, mutableListOf()))
                }
                // Add self to last section
                sections.last().items.add(it)
            }

            return sections.toList()
        }

        /**
         * Intermediate run, read by setSections to build the DiscoverableGroup entries.
         */
        data class Section(val title: String?, val items: MutableList<Discoverable>)

    }
}

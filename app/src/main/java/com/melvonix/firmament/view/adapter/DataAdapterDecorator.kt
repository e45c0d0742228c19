/*
 * Wraps another adapter and shows it in a RecyclerView with an optional header row before and
 * footer row after each of the wrapped adapter's sections. The header and footer layout ids double
 * as view types, and every position-based call rebuilds the flat list of row view types through
 * getCachedViewType. Item positions are mapped back to wrapped-adapter indices by subtracting the
 * header and footer rows that come before them. Change events from the wrapped adapter reach the
 * RecyclerView through the observer registered in init, shifted past the first header.
 */
package com.melvonix.firmament.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.firmament.view.ModelSummaryViewHolder
import com.melvonix.firmament.view.ModelViewHolder
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

/**
 * A decorator to add a static header and footer above and below the primary adapter
 *
 * Should only be used to decorate an adapter with one section, otherwise headers and footers will be added
 * to each section of the primary adapter
 */
class DataAdapterDecorator<Model>(
    private var wrappedAdapter: DataAdapterProtocol? = null,
    internal val headerViewConfigurator: DecoratorViewConfigurator<Model, RecyclerView.ViewHolder>? = null,
    private val footerViewConfigurator: DecoratorViewConfigurator<Model, RecyclerView.ViewHolder>? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DataAdapterProtocol, SearchableDataAdapterProtocol {

    /**
     * Re-sends the wrapped adapter's range events shifted by one when a header is visible, so an
     * insert at wrapped index 3 becomes an insert at position 4. Only a single header row is added
     * to the offset.
     */
    private val wrappedAdapterObserver: RecyclerView.AdapterDataObserver by lazy {
        object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                val headerOffset = if (showHeader && headerViewConfigurator != null) 1 else 0
                notifyItemRangeInserted(positionStart + headerOffset, itemCount)
            }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                super.onItemRangeRemoved(positionStart, itemCount)
                val headerOffset = if (showHeader && headerViewConfigurator != null) 1 else 0
                notifyItemRangeRemoved(positionStart + headerOffset, itemCount)
            }
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
                super.onItemRangeChanged(positionStart, itemCount, payload)
                val headerOffset = if (showHeader && headerViewConfigurator != null) 1 else 0
                notifyItemRangeChanged(positionStart + headerOffset, itemCount, payload)
            }
            /**
             * A full refresh is forwarded without any offset.
             */
            override fun onChanged() {
                super.onChanged()
                notifyDataSetChanged()
            }
        }
    }

    var showHeader = true
        set(value) {
            when {
                // Compares the old value still held in the field with the new one, so the row is
                // removed or inserted only on a real change.
                headerViewConfigurator != null && showHeader && !value ->
                    getCachedViewType().indexOfFirst { it == headerViewConfigurator.layout }.takeIf { it >= 0 }?.let { notifyItemRemoved(it) }
                headerViewConfigurator != null && !showHeader && value -> notifyItemInserted(0)
                else -> {}
            }
            // Assigned after notifying, so the removal branch above still finds the header in the
            // list of view types.
            field = value
        }

    var showFooter = true
        set(value) {
            when {
                footerViewConfigurator != null && showFooter && !value ->
                    getCachedViewType().indexOfFirst { it == footerViewConfigurator.layout }.takeIf { it >= 0 }?.let { notifyItemRemoved(it) }
                // Evaluated while showFooter is still false, so the footer is inserted just past
                // the last row; with 5 rows it is inserted at 5.
                footerViewConfigurator != null && !showFooter && value -> notifyItemInserted(getCachedViewType().size)
                else -> {}
            }
            field = value
        }

    /**
     * Delegates only when the wrapped adapter is an ArrayAdapter; otherwise the getter returns
     * null and the setter does nothing.
     */
    override var searchQuery: String?
        get() = (wrappedAdapter as? ArrayAdapter<*>)?.searchQuery
        set(newValue) { (wrappedAdapter as? ArrayAdapter<*>)?.searchQuery = newValue }

    init {
        // Only a wrapped adapter that is also a RecyclerView.Adapter gets observed.
        wrappedAdapter?.let { (it as? RecyclerView.Adapter<*>)?.registerAdapterDataObserver(wrappedAdapterObserver) }
    }

    /** View types of view holders for each position */
    private fun getCachedViewType(): List<Int> {
        // With a header and footer visible and sections of 2 and 3 items, this yields [H, a0, a1,
        // F, H, b0, b1, b2, F], nine rows.
        val indexViewTypes = mutableListOf<Int>()

        // If there is no wrapped adapter, don't check count of sections
        if (wrappedAdapter == null) {
            // With nothing wrapped, the list holds only the header and footer, in that order.
            if (headerViewConfigurator != null && showHeader)
                indexViewTypes.add(headerViewConfigurator.layout)
            if (footerViewConfigurator != null && showFooter)
                indexViewTypes.add(footerViewConfigurator.layout)
            return indexViewTypes
        }

        // A flat index into the wrapped adapter across all sections; item rows get their view
        // types from ArrayAdapter.getItemViewType, so any other wrapped adapter contributes no
        // item rows.
        var dataIndex = 0
        (0 until wrappedAdapter!!.sectionCount()).forEach { section ->
            // Add header
            if (headerViewConfigurator != null && showHeader)
                indexViewTypes.add(headerViewConfigurator.layout)

            // Add items
            val sectionItemCount = wrappedAdapter!!.itemCount(section)
            (0 until sectionItemCount).forEach { itemIndex ->
                (wrappedAdapter as? ArrayAdapter<*>)?.getItemViewType(dataIndex + itemIndex)?.let { indexViewTypes.add(it) }
            }

            // Add footer
            if (footerViewConfigurator != null && showFooter)
                indexViewTypes.add(footerViewConfigurator.layout)
            dataIndex += sectionItemCount
        }
        return indexViewTypes
    }

    /** Check if the viewType represents a header or footer */
    private fun isViewTypeHeaderOrFooter(viewType: Int): Boolean {
        // Any row whose view type equals either layout id is treated as a header or footer,
        // including a wrapped item that uses the same id.
        return viewType == headerViewConfigurator?.layout || viewType == footerViewConfigurator?.layout
    }

    // Protocol conformance

    override fun sectionCount(): Int {
        // With nothing wrapped, the decorator reports one section.
        return wrappedAdapter?.sectionCount() ?: 1
    }

    override fun itemCount(section: Int): Int {
        // A wrapped section's count excludes header and footer rows; without a wrapped adapter,
        // the count is the number of header and footer rows.
        return wrappedAdapter?.itemCount(section) ?: getCachedViewType().size
    }

    @Suppress("UNCHECKED_CAST")
    override fun <Model> section(position: Int): DataAdapterProtocol.Section<Model> {
        if (wrappedAdapter == null)
            return DataAdapterProtocol.Section(emptyList())
        // Offset of 1 for every header and footer in preceding sections
        var viewOffset = 0
        // viewOffset counts header and footer rows up to and including the current section, and
        // indexOffset counts items in earlier sections. In the nine-row example, section 0 spans
        // positions 0 to 3 and section 1 spans positions 4 to 8.
        var indexOffset = 0
        (0 until wrappedAdapter!!.sectionCount()).forEach { section ->
            // The view position where the requested section begins
            val sectionViewStartPosition = viewOffset + indexOffset

            // Count ++1 if header visible
            if (headerViewConfigurator != null && showHeader)
                viewOffset++

            // Count ++1 if footer visible
            if (footerViewConfigurator != null && showFooter)
                viewOffset++

            // Count section number of items
            val sectionItemCount = wrappedAdapter!!.itemCount(section)

            // The view position of the last item in the requested section
            val sectionViewEndPosition = viewOffset + indexOffset + sectionItemCount

            // If viewPosition is within bounds of section grab those items
            if (sectionViewStartPosition <= position && sectionViewEndPosition > position) {
                // The item offset of the matching section is what gets passed to the wrapped
                // adapter as its position.
                return wrappedAdapter!!.section(indexOffset)
            }

            indexOffset += sectionItemCount
        }
        // Reached when the position lies past the last section, for example position 9 in the
        // nine-row example.
        throw Exception("Cannot find Section at view position $position in list with ${itemCount}")
    }

    @Suppress("UNCHECKED_CAST")
    override fun <Model> model(position: Int): Model? {
        // If item is header or footer it should be null
        val viewType = getCachedViewType()[position]
        // Indexing the list throws for a position outside the rows.
        if (isViewTypeHeaderOrFooter(viewType))
            return null

        // Number of headers and footers above current position
        val replaceIndex = getCachedViewType().foldIndexed(0) { index, acc, viewTypeFold ->
            if (index < position) {
                acc + (if (isViewTypeHeaderOrFooter(viewTypeFold)) 1 else 0)
            } else acc
        }
        // At position 5 in the nine-row example, three header and footer rows come before it, so
        // wrapped index 2 is requested, which is b0.
        return wrappedAdapter?.model(position - replaceIndex)
    }

    override fun <Model> positionForItem(item: Model): Int {
        // Number of headers and footers passed so far
        var headerFooterCount = 0
        // Rows are scanned in order, and item rows are compared with == against the wrapped model
        // at the same mapped index. The first match wins, and -1 means no match.
        getCachedViewType().forEachIndexed { index, viewType ->
            if (isViewTypeHeaderOrFooter(viewType))
                headerFooterCount++
            else if (wrappedAdapter?.model<Model>(index - headerFooterCount) == item)
                return index
        }
        return -1
    }

    // Recycler View adapter methods

    override fun getItemViewType(position: Int): Int {
        // The whole list is rebuilt on each call, so the cost grows with the total item count.
        return getCachedViewType()[position]
    }

    override fun getItemCount(): Int {
        return getCachedViewType().size
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : RecyclerView.ViewHolder {
        // The header branch is tested first, so if the header and footer share a layout, the
        // header configurator builds the view.
        return when (viewType) {
            headerViewConfigurator?.layout -> {
                val configurator = headerViewConfigurator
                    ?: throw NullPointerException("HeaderViewConfigurator must not be null to support header views")
                // The view holder class is built by reflection: its primary constructor must take
                // the inflated view as its only argument.
                val view = LayoutInflater.from(parent.context).inflate(configurator.layout, parent, false)
                (configurator.viewClass ?: DecoratorViewHolder::class).primaryConstructor
                    ?.call(view) ?: throw Exception("Unable to construct header ViewHolder of type ${(configurator.viewClass ?: DecoratorViewHolder::class).simpleName}")
            }
            // The footer holder is built the same way, using the footer configurator's class or
            // DecoratorViewHolder.
            footerViewConfigurator?.layout -> {
                val configurator = footerViewConfigurator
                    ?: throw NullPointerException("FooterViewConfigurator must not be null to support footer views")
                val view = LayoutInflater.from(parent.context).inflate(configurator.layout, parent, false)
                (configurator.viewClass ?: DecoratorViewHolder::class).primaryConstructor
                    ?.call(view) ?: throw Exception("Unable to construct footer ViewHolder of type ${(configurator.viewClass ?: DecoratorViewHolder::class).simpleName}")
            }
            else -> (wrappedAdapter as? RecyclerView.Adapter<RecyclerView.ViewHolder>)?.onCreateViewHolder(parent, viewType) ?: throw Exception("Unable to construct ViewHolder")
        }
    }

    /**
     * Header and footer rows receive the section that contains their position, while item rows are
     * forwarded with their mapped index.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        when (viewType) {
            headerViewConfigurator?.layout, footerViewConfigurator?.layout -> {
                // The section's items feed the holder only when it is a ModelSummaryViewHolder;
                // the callback gets the row view in every case.
                val section = section<Model>(position)
                (holder as? ModelSummaryViewHolder<Model>)?.configure(section.items)
                // A layout shared by header and footer is treated as a header here.
                if (viewType == headerViewConfigurator?.layout) {
                    headerViewConfigurator?.onViewHolderConfigured?.invoke(holder.itemView, section)
                } else {
                    footerViewConfigurator?.onViewHolderConfigured?.invoke(holder.itemView, section)
                }
            }
            else -> {
                // Number of headers and footers above current position
                val replaceIndex = getCachedViewType().foldIndexed(0) { index, acc, viewTypeFold ->
                    if (index < position) {
                        acc + (if (isViewTypeHeaderOrFooter(viewTypeFold)) 1 else 0)
                    } else acc
                }
                // Other holder types are left unbound, and the position shift matches the one used
                // in model.
                if (holder is ModelViewHolder<*>) {
                    (wrappedAdapter as? RecyclerView.Adapter<RecyclerView.ViewHolder>)?.onBindViewHolder(holder, position - replaceIndex)
                }
            }
        }
    }
}

/*
 * Joins several child data adapters into one RecyclerView adapter, laid end to end in list order.
 * Each global section or item position is turned into a child and a child-local index by summing
 * the sizes of the children before it. Binding, model lookup and section lookup then go to that
 * child. View types are renumbered per child in viewTypeMap when getItemViewType runs, so
 * onCreateViewHolder relies on getItemViewType having already been called for a type, as
 * RecyclerView does, to route the holder back to the right child. Search queries go to every
 * searchable child.
 */
package com.melvonix.firmament.view.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class CompositeDataAdapter(dataAdapters: List<DataAdapterProtocol>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    DataAdapterProtocol, SearchableDataAdapterProtocol {

    /**
     * Per child, maps the child's own view type to the composite type handed to RecyclerView;
     * composite values are unique across all children, since a new one is either unused or above
     * every existing one.
     */
    private val viewTypeMap = HashMap<DataAdapterProtocol, HashMap<Int, Int>>()
    val dataAdapters = dataAdapters.toTypedArray()

    override fun sectionCount(): Int = dataAdapters.sumOf { it.sectionCount() }

    override fun itemCount(section: Int): Int {
        val internalSection = internalSectionOffset(section)
        return if (internalSection != -1) dataAdapterForSection(section).itemCount(internalSection) else 0
    }

    override fun <T> section(position: Int): DataAdapterProtocol.Section<T> =
        dataAdapterForSection(position).section(internalSectionOffset(position))

    override fun <T> model(position: Int): T? =
        dataAdapterForPosition(position).model(composedPositionOffset(position))

    /**
     * Returns the first child's hit shifted by the item totals of the children before it, or -1
     * when no child finds the item.
     */
    override fun <T> positionForItem(item: T): Int {
        var result = -1
        var offset = 0
        dataAdapters.forEach { itemDataAdapter ->
            val internalResult = itemDataAdapter.positionForItem(item)
            if (internalResult != -1)
                return offset + internalResult
            // This offset counts each child the same way getItemCount does.
            offset += (itemDataAdapter as? RecyclerView.Adapter<*>)?.itemCount ?: totalItems(itemDataAdapter)
        }
        return result
    }

    override fun getItemCount() = dataAdapters.sumOf { (it as? RecyclerView.Adapter<*>)?.itemCount ?: totalItems(it) }

    override fun getItemViewType(position: Int): Int {
        val dataAdapter = dataAdapterForPosition(position)
        val viewType = (dataAdapter as RecyclerView.Adapter<*>).getItemViewType(composedPositionOffset(position))

        // A child's view type maps to itself unless a child already holds that composite type; then
        // it gets the next number above all composite types. A child's map is stored only once it
        // holds a type.
        val toReturn = (viewTypeMap[dataAdapter] ?: hashMapOf()).apply {
            if (get(viewType) == null) {
                // Example: child A reports type 0 and gets 0; child B then reports 0, finds 0
                // taken and gets 1; B's type 5 stays 5; A's type 1 is now taken and gets 5 + 1 =
                // 6.
                val taken = viewTypeMap.values.flatMap { it.values } + values
                put(viewType, if (viewType in taken) taken.max() + 1 else viewType)
                viewTypeMap[dataAdapter] = this
            }
        }

        return toReturn[viewType] ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The child whose map holds this composite type creates the holder, with its own type.
        for (adapter in dataAdapters) {
            viewTypeMap[adapter]?.let {
                if (it.containsValue(viewType)) {
                    return (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).onCreateViewHolder(
                        parent,
                        internalViewTypeOffset(viewType)
                    )
                }
            }
        }
        // Reached only when no child's map holds this type; the first child then builds the holder
        // with the type unchanged.
        return (dataAdapters.first() as RecyclerView.Adapter<RecyclerView.ViewHolder>).onCreateViewHolder(
            parent,
            viewType
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (dataAdapterForPosition(position) as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder(
            holder,
            composedPositionOffset(position)
        )
    }

    /**
     * Item total for a child that is not a RecyclerView.Adapter, summed over its sections.
     */
    private fun totalItems(dataAdapter: DataAdapterProtocol) = (0 until dataAdapter.sectionCount()).sumOf {
        dataAdapter.itemCount(it)
    }

    /**
     * Maps a composite type back to the child's own type, searching children in the same order as
     * onCreateViewHolder so the key comes from the same child's map; returns 0 if no map holds it.
     */
    private fun internalViewTypeOffset(viewType: Int): Int {
        for (adapter in dataAdapters) {
            viewTypeMap[adapter]?.let {
                if (it.containsValue(viewType)) {
                    return it.filter { (adapterVT, _) -> it[adapterVT] == viewType }.keys.first()
                }
            }
        }
        return 0
    }

    /**
     * Turns a global position into one local to its child by subtracting the item counts of
     * earlier RecyclerView.Adapter children; a position past all of them comes back unchanged.
     * Example: with children of 3 and 4 items, position 5 gives 5 - 3 = 2.
     */
    fun composedPositionOffset(position: Int): Int {
        var offset = 0
        dataAdapters.forEach {
            (it as? RecyclerView.Adapter<*>)?.apply {
                if (offset + itemCount > position) {
                    return position - offset
                }
                offset += itemCount
            }
        }
        return position
    }

    /**
     * Same walk over section counts as dataAdapterForSection: with children of 2 and 3 sections,
     * section 3 gives 3 - 2 = 1; an out-of-range section comes back unchanged.
     */
    private fun internalSectionOffset(section: Int): Int {
        var offset = 0
        dataAdapters.forEach {
            if (offset <= section && offset + it.sectionCount() > section)
                return section - offset
            offset += it.sectionCount()
        }
        return section
    }

    private fun dataAdapterForSection(section: Int): DataAdapterProtocol {
        var offset = 0
        dataAdapters.forEach {
            if (offset <= section && offset + it.sectionCount() > section)
                return it
            offset += it.sectionCount()
        }
        // Used when the section lies past the total of all children.
        return dataAdapters.first()
    }

    fun dataAdapterForPosition(position: Int): DataAdapterProtocol {
        var offset = 0
        dataAdapters.forEach {
            // Children that are not RecyclerView.Adapter add nothing to the running offset here,
            // so positions are matched only against adapter children.
            offset += (it as? RecyclerView.Adapter<*>)?.itemCount ?: 0
            if (offset > position)
                return it
        }
        return dataAdapters.first()
    }

    //#region SearchableDataAdapterProtocol

    override var searchQuery: String?
        get() =
            (dataAdapters.first { it is SearchableDataAdapterProtocol } as SearchableDataAdapterProtocol).searchQuery
        set(value) {
            // Sets the query on every searchable child, while the getter reads only the first one
            // and throws if no child is searchable.
            dataAdapters.filterIsInstance<SearchableDataAdapterProtocol>().forEach {
                it.searchQuery = value
            }
        }

    //#endregion
}

package com.melvonix.firmament.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.firmament.searchable.Searchable
import com.melvonix.firmament.view.ModelViewHolder
import java.util.Locale
import kotlin.reflect.KProperty1
import kotlin.reflect.full.primaryConstructor

/**
 * A data adapter that handles a simple array of items.
 *
 * @param Model The adapter's model object type.
 * @constructor Initializes the adapter with an array of item model objects and optional [groupedBy] property, used for
 * grouping items within the provided array into different sections in the adapter.
 *
 */
open class ArrayAdapter<Model>(
    items: Array<Model>,
    groupedBy: KProperty1<Model, *>? = null,
    itemViewConfigurator: ItemViewConfigurator<Model, out ModelViewHolder<out Model>>,
    selectionListener: OnItemSelectListener<Model>? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DataAdapterProtocol, SearchableDataAdapterProtocol {

    /** Whether or not the adapter allows multiple items to be "selected" at once. Defaults to false. */
    var allowMultipleSelection: Boolean = false

    /** User-provided search query string used to filter data adapter contents. */
    override var searchQuery: String? = null

    /** The currently selected item(s). */
    val selectedItems = mutableListOf<Model>()

    /**
     * A lambda that uses the adapter's search query string and a model object to determine if the model represents
     * a match to the search query. If the function returns false, the model will not be included in the adapter's
     * filtered dataset.
     *
     * You may want to override this function in order to implement custom search logic. For standard either/or
     * filtering, the default filter function is sufficient.
     */
    open var filterFunction : (String, Model) -> Boolean = { query: String, item: Model ->
        (item as? Searchable)?.searchIndex()?.contains(query.lowercase(Locale.getDefault())) == true
    }

    /**
     * A property of the model object on which to group the received items before displaying in the adapter.
     */
    private var sectionGroupBy: KProperty1<Model, *>? = groupedBy

    /**
     * Data structure used to represent model items in the collection view. Each "section" will be grouped in the
     * adapter.
     */
    private var sections: List<DataAdapterProtocol.Section<Model>> = sectionsFromItems(items.toList())

    /**
     * The cast drops the out-projection so configurations can be requested for any view type.
     */
    @Suppress("UNCHECKED_CAST")
    private val itemViewConfigurator: ItemViewConfigurator<Model, ModelViewHolder<out Model>> =
        itemViewConfigurator as ItemViewConfigurator<Model, ModelViewHolder<out Model>>

    private var selectionListener: OnItemSelectListener<Model>? = selectionListener

    /**
     * The currently displayed sections.
     *
     * If [searchQuery] is `null` or empty, return the unfiltered [sections]. Otherwise, return only filtered
     * sections.
     */
    private val filteredSections : List<DataAdapterProtocol.Section<Model>>
        get() {
            // An empty query is treated like null and shows every section unfiltered.
            searchQuery.takeIf { !it.isNullOrEmpty() }?.let { query ->
                return sections.map { section ->
                        val newItems = section.items.filter { model -> filterFunction.invoke(query, model) }
                        // Each filtered section keeps only matching items, and sections left empty
                        // are dropped afterwards.
                        DataAdapterProtocol.Section(newItems)
                    }
                    .filter { filteredSection -> filteredSection.items.size > 0 }
            }
            return sections
        }

    /** Splits the received items into the appropriate sections based on the [sectionGroupBy] key path. */
    private fun sectionsFromItems(items: List<Model>): MutableList<DataAdapterProtocol.Section<Model>> {
        val sections = mutableListOf<DataAdapterProtocol.Section<Model>>()
        // Without a grouping property, all items go into one section, even when there are none.
        // With one, sections follow the first appearance of each key, so keys A, B, A give an A
        // section and then a B section.
        sectionGroupBy?.let { keyPath ->
            sections += items.groupBy { keyPath.get(it) }.map { entry ->
                val sectionItems = entry.value
                DataAdapterProtocol.Section(sectionItems)
            }
        } ?: sections.add(DataAdapterProtocol.Section(items.toList()))

        return sections
    }

    /** Sets the items backing this adapter, and splits them into sections if applicable. */
    fun setItems(items: Array<Model>) {
        // Selected items are kept across a reset.
        sections = sectionsFromItems(items.toList())
        notifyDataSetChanged()
    }

    // region - DataAdapterProtocol
    /** Internal method used by the [DataAdapterProtocol] interface implementation. */
    override fun sectionCount() = filteredSections.size
    override fun itemCount(section: Int) = filteredSections[section].items.size
    @Suppress("UNCHECKED_CAST")
    override fun <Model> section(position: Int) : DataAdapterProtocol.Section<Model> {
        var index = 0

        // Position is a flat item index, so a section is returned only when position equals the
        // offset of its first item. With section sizes 3 and 2, positions 0 and 3 match.
        filteredSections.forEach { section ->
            if (index == position) return section as DataAdapterProtocol.Section<Model>
            index += section.items.size
        }

        // Any position that does not start a filtered section falls back to the first unfiltered
        // section.
        return sections.first() as DataAdapterProtocol.Section<Model>
    }
    @Suppress("UNCHECKED_CAST")
    override fun <Model> model(position: Int): Model? {
        val allItems = mutableListOf<Any?>()
        filteredSections.forEach { section ->
            allItems.addAll(section.items)
        }
        return allItems[position] as? Model
    }
    @Suppress("UNCHECKED_CAST")
    override fun <Model> positionForItem(item: Model): Int {
        val allItems = mutableListOf<Model>()
        filteredSections.forEach { section -> allItems += section.items as List<Model> }
        return allItems.indexOf(item)
    }
    // endregion

    // region - RecyclerView.Adapter
    /** Internal method used by [RecyclerView.Adapter]. */
    override fun getItemCount() : Int {
        val allItems = mutableListOf<Model>()
        filteredSections.forEach { section -> allItems += section.items }
        return allItems.size
    }
    /**
     * The layout chosen for the item doubles as the view type, and onCreateViewHolder maps it back
     * to a configuration.
     */
    override fun getItemViewType(position: Int): Int = itemViewConfigurator.layoutForItem(model<Model>(position)!!)
    private fun getViewConfiguration(viewType: Int) : ItemViewConfiguration<Model, ModelViewHolder<out Model>> {
        return itemViewConfigurator.viewConfigurationForViewType(viewType)
    }

    override fun onCreateViewHolder (parent: ViewGroup, viewType: Int) : RecyclerView.ViewHolder {
        val viewHolderConfig = getViewConfiguration(viewType)
        val view = LayoutInflater.from(parent.context).inflate(viewHolderConfig.layout, parent, false)

        // The view holder's primary constructor must take exactly two arguments: the inflated view
        // and a nullable second value, which is passed as null.
        viewHolderConfig.viewClass.primaryConstructor?.call(view, null)?.let { viewHolder ->
            return viewHolder
        } ?: throw Exception(
            "Unable to construct ViewHolder of type ${viewHolderConfig.viewClass.simpleName}")
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        model<Model>(position)?.let { item ->
            @Suppress("UNCHECKED_CAST") val modelViewHolder = holder as? ModelViewHolder<Model>
            modelViewHolder?.let { modelViewHolder ->
                modelViewHolder.itemView.setOnClickListener {
                    selectItem(item)
                    // The reported position is looked up again in the filtered list after the
                    // selection changes.
                    selectionListener?.onSelect(item, positionForItem(item))
                }
                // Selection is looked up by equality, so equal models share selected state.
                modelViewHolder.configure(item, selectedItems.contains(item))
            }

            itemViewConfigurator.onViewHolderConfigured(item, holder.itemView, position)
        }
    }
    // endregion

    // region - Selected items
    /** Marks the given [item] as selected and notifies the data source. */
    fun selectItem(item: Model) {
        // Multi-select toggles an already selected item off. Single-select replaces the first
        // selected item, and reselecting the same item leaves it selected.
        val oldSelectedItem = when {
            selectedItems.contains(item) && allowMultipleSelection -> {
                selectedItems.remove(item)
                item
            }
            !allowMultipleSelection -> selectedItems.firstOrNull().also {
                selectedItems.remove(it)
                selectedItems.add(item)
            }
            else -> {
                selectedItems.add(item)
                null
            }
        }
        // The old row is refreshed as well as the new one so both redraw their selection state.
        oldSelectedItem?.let { notifyItemChanged(positionForItem(it)) }
        notifyItemChanged(positionForItem(item))
    }
    // endregion

    // region - Removing items
    /** Removes the received [item] and notifies the data source. */
    @Suppress("unused")
    fun removeItem(item: Model) {
        // The position is taken before the sections are rebuilt, while the item is still present.
        val removeIndex = positionForItem(item)

        // Remove the specified item and re-setup the sections.
        val updatedItems = mutableListOf<Model>()
        // All items, including those hidden by the search filter, are carried over into the rebuilt sections.
        sections.forEach { section -> updatedItems += section.items }
        // Every item equal to the removed one is dropped, not just the first.
        sections = sectionsFromItems(updatedItems.filter { remainingItem -> remainingItem != item })

        // Notify the new section state.
        notifyItemRemoved(removeIndex)
    }
    // endregion

    // region - Events
    /**
     * Used internally to provide an item select hook.
     * @suppress
     */
    fun interface OnItemSelectListener<Model> {
        /** Notifies the delegate of a valid item selection and position update. */
        fun onSelect(item: Model, position: Int)
    }
    // endregion

    companion object
}

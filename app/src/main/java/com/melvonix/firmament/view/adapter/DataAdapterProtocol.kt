package com.melvonix.firmament.view.adapter

/**
 * The decorator calls model and onBindViewHolder on its wrapped adapter with positions that have
 * its header and footer rows removed.
 */
interface DataAdapterProtocol {
    /** Section contains array of items */
    data class Section<T> (
        val items: List<T> = arrayListOf()
    )

    /** The number of sections this adapter works with */
    fun sectionCount(): Int
    /** The number of items in the specified section */
    fun itemCount(section: Int): Int
    /** The section at the specified view position (index offset by headers and footers) */
    fun <Model> section(position: Int): Section<Model>
    /** The model at the specified view position */
    fun <Model> model(position: Int): Model?
    /** The view position for the item */
    fun <Model> positionForItem(item: Model): Int
}

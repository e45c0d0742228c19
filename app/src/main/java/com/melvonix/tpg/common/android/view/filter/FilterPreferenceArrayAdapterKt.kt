/*
 * Builds a string ArrayAdapter for preference titles in which every item uses one layout and view
 * holder type, and passes the selected string to an optional callback.
 */
package com.melvonix.tpg.common.android.view.filter

import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.firmament.view.adapter.SingleViewTypeConfiguration
import com.melvonix.tpg.common.android.R
import kotlin.reflect.KClass

/**
 * Called as ArrayAdapter.forPreferences(...) through the companion extension; only items is
 * required, since every other parameter has a default.
 */
fun ArrayAdapter.Companion.forPreferences(
    items: Array<String>,
    itemLayout: Int = R.layout.cell_selectable_title,
    viewHolderClass: KClass<SimpleStringViewHolder> = SimpleStringViewHolder::class,
    selectAction: ((String) -> Unit)? = null
): ArrayAdapter<String> {
    // A selection forwards only the string; with no selectAction it calls nothing here.
    return ArrayAdapter(
        items = items,
        itemViewConfigurator = SingleViewTypeConfiguration(itemLayout, viewHolderClass
        )
    ) { item, _ ->
        selectAction?.invoke(item)
    }
}

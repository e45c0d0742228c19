/*
 * Builds adapters for booking lists. forTpgBookingList wraps an array in an ArrayAdapter with one
 * row layout and holder class, and forwards selections to an optional callback.
 * decoratedWithLoadingFooter wraps that adapter in a DataAdapterDecorator that adds a loading
 * footer cell.
 */
package com.melvonix.tpg.common.android.view.tpgbooking

import android.view.View
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.firmament.view.adapter.DataAdapterDecorator
import com.melvonix.firmament.view.adapter.DataAdapterProtocol
import com.melvonix.firmament.view.adapter.DecoratorViewConfigurator
import com.melvonix.firmament.view.adapter.SingleViewTypeConfiguration
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.logistics.TpgBooking
import kotlin.reflect.KClass

/**
 * The defaults give the standard booking cell; passing another layout or holder class keeps the
 * same selection wiring.
 */
fun ArrayAdapter.Companion.forTpgBookingList(
    items: Array<TpgBooking>,
    itemLayout : Int = R.layout.cell_tpg_booking,
    viewHolderClass : KClass<TpgBookingViewHolder> = TpgBookingViewHolder::class,
    selectAction: ((TpgBooking) -> Unit)? = null
) : ArrayAdapter<TpgBooking> {
    return ArrayAdapter(
        items,
        itemViewConfigurator = SingleViewTypeConfiguration(
            layout = itemLayout,
            viewClass = viewHolderClass
        ),
        selectionListener = object : ArrayAdapter.OnItemSelectListener<TpgBooking> {
            override fun onSelect(item: TpgBooking, position: Int) {
                // A null selectAction makes selection a no-op, and the position is never passed
                // on.
                selectAction?.let { it(item) }
            }
        }
    )
}

fun ArrayAdapter<TpgBooking>.decoratedWithLoadingFooter(
    loadNextPage: ((View) -> Unit)?
) : DataAdapterDecorator<TpgBooking> {
    return DataAdapterDecorator(
        this,
        footerViewConfigurator = DecoratorViewConfigurator(
            layout = R.layout.cell_loading_footer,
            onViewHolderConfigured = fun(view: View, _ : DataAdapterProtocol.Section<TpgBooking>) {
                // Each time the footer is configured, its view goes to loadNextPage; a null
                // callback skips this.
                loadNextPage?.let { it(view) }
            }
        )
    )
}

/*
 * Builds vehicle list adapters. forVehicleList puts a single cell layout and view holder class
 * into an ArrayAdapter and passes row selection on to an optional callback.
 * decoratedWithLoadingFooter then wraps an adapter so that a loading footer row can ask for the
 * next page.
 */
package com.melvonix.tpg.common.android.view.vehicle

import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.firmament.view.adapter.DataAdapterDecorator
import com.melvonix.firmament.view.adapter.DecoratorViewConfigurator
import com.melvonix.firmament.view.adapter.SingleViewTypeConfiguration
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.profiles.Vehicle
import kotlin.reflect.KClass

fun ArrayAdapter.Companion.forVehicleList(
    items: Array<Vehicle>,
    itemLayout: Int = R.layout.cell_vehicle,
    viewHolderClass: KClass<VehicleViewHolder> = VehicleViewHolder::class,
    selectAction: ((Vehicle) -> Unit)? = null
): ArrayAdapter<Vehicle> {

    val configuration = SingleViewTypeConfiguration<Vehicle, VehicleViewHolder>(
        layout = itemLayout,
        viewClass = viewHolderClass
    )

    val selectionHandler = object: ArrayAdapter.OnItemSelectListener<Vehicle> {
        override fun onSelect(item: Vehicle, position: Int) {
            // If no selectAction was given, the listener is still attached but selecting a row
            // does nothing.
            selectAction?.invoke(item)
        }
    }

    return ArrayAdapter(
        items = items, itemViewConfigurator = configuration, selectionListener = selectionHandler
    )
}

fun ArrayAdapter<Vehicle>.decoratedWithLoadingFooter(
    loadNextPageAction: (() -> Unit)? = null
): DataAdapterDecorator<Vehicle> {
    // The next-page action runs whenever the decorator configures the footer view holder, so
    // showing the footer is what asks for more data; both holder arguments are ignored.
    return DataAdapterDecorator(
        wrappedAdapter = this,
        footerViewConfigurator = DecoratorViewConfigurator(
            layout = R.layout.view_loading_footer,
            onViewHolderConfigured = { _, _ ->
                loadNextPageAction?.invoke()
            }
        )
    )
}

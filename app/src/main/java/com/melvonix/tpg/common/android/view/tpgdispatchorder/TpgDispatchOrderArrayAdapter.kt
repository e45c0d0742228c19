/*
 * Builds an ArrayAdapter over a fixed array of dispatch orders, giving every row the same layout
 * and view-holder class and passing a tapped order to an optional callback. By default rows use
 * cell_tpg_dispatch_order and TpgDispatchOrderViewHolder.
 */
package com.melvonix.tpg.common.android.view.tpgdispatchorder

import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.firmament.view.adapter.SingleViewTypeConfiguration
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder
import kotlin.reflect.KClass

fun ArrayAdapter.Companion.forTpgDispatchOrderList(
    items: Array<TpgDispatchOrder>,
    itemLayout: Int = R.layout.cell_tpg_dispatch_order,
    viewHolderClass: KClass<TpgDispatchOrderViewHolder> = TpgDispatchOrderViewHolder::class,
    selectAction: ((TpgDispatchOrder) -> Unit)? = null
): ArrayAdapter<TpgDispatchOrder> =
    ArrayAdapter(
        items = items,
        itemViewConfigurator = SingleViewTypeConfiguration(
            layout = itemLayout,
            viewClass = viewHolderClass
        ),
        selectionListener = object : ArrayAdapter.OnItemSelectListener<TpgDispatchOrder> {
            override fun onSelect(item: TpgDispatchOrder, position: Int) {
                // With no selectAction the listener still exists, but a tap does nothing, and the
                // row position is never passed on.
                selectAction?.let { it(item) }
            }
        }
    )

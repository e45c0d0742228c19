/*
 * Builds the list adapter used for driver profiles and optionally wraps it with a paging footer.
 * forTpgDriverProfileList gives every row the same layout and view holder and forwards row taps to
 * selectAction. decoratedWithLoadingFooter is then called on that adapter; it wraps it so that
 * configuring the footer view fires the next-page callback.
 */
package com.melvonix.tpg.common.android.view.tpgdriverprofile

import android.view.View
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.firmament.view.adapter.DataAdapterDecorator
import com.melvonix.firmament.view.adapter.DataAdapterProtocol
import com.melvonix.firmament.view.adapter.DecoratorViewConfigurator
import com.melvonix.firmament.view.adapter.SingleViewTypeConfiguration
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.profiles.TpgDriverProfile
import kotlin.reflect.KClass

fun ArrayAdapter.Companion.forTpgDriverProfileList(
    items: Array<TpgDriverProfile>,
    itemLayout: Int = R.layout.cell_tpg_driver_profile,
    viewHolderClass: KClass<TpgDriverProfileViewHolder> = TpgDriverProfileViewHolder::class,
    selectAction: ((item: TpgDriverProfile) -> Unit)? = null,
): ArrayAdapter<TpgDriverProfile> {
    return ArrayAdapter(
        items = items,
        itemViewConfigurator = SingleViewTypeConfiguration(
            layout = itemLayout,
            viewClass = viewHolderClass
        ),
        selectionListener = object : ArrayAdapter.OnItemSelectListener<TpgDriverProfile> {
            // The position is ignored, and when selectAction is null a tap does nothing.
            override fun onSelect(item: TpgDriverProfile, position: Int) {
                selectAction?.invoke(item)
            }
        }
    )
}

fun ArrayAdapter<TpgDriverProfile>.decoratedWithLoadingFooter(
    loadNextPageAction: (() -> Unit)? = null,
): DataAdapterDecorator<TpgDriverProfile> {
    // Nothing here filters out repeated calls, so loadNextPageAction runs again every time the
    // footer view is configured.
    return DataAdapterDecorator(
        wrappedAdapter = this,
        footerViewConfigurator = DecoratorViewConfigurator(
            layout = R.layout.view_loading_footer,
            // Binding the loading footer requests the next page
            onViewHolderConfigured = { _: View, _: DataAdapterProtocol.Section<TpgDriverProfile> ->
                loadNextPageAction?.invoke()
            }
        )
    )
}

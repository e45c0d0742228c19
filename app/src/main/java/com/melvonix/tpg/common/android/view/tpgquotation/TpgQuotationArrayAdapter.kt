package com.melvonix.tpg.common.android.view.tpgquotation

import android.view.View
import androidx.annotation.LayoutRes
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.firmament.view.adapter.DataAdapterDecorator
import com.melvonix.firmament.view.adapter.DecoratorViewConfigurator
import com.melvonix.firmament.view.adapter.SingleViewTypeConfiguration
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.logistics.TpgQuotation
import kotlin.reflect.KClass

/**
 * The default holder is TransporterQuotationViewHolder, which also shows unread-broadcast state.
 * The parameter type admits only that class.
 */
fun ArrayAdapter.Companion.forTpgQuotationList(items: Array<TpgQuotation>, @LayoutRes itemLayout: Int = R.layout.cell_tpg_quotation, viewHolderClass: KClass<TransporterQuotationViewHolder> = TransporterQuotationViewHolder::class, selectAction: ((TpgQuotation) -> Unit)? = null): ArrayAdapter<TpgQuotation> {
    return ArrayAdapter<TpgQuotation>(
            items = items,
            itemViewConfigurator = SingleViewTypeConfiguration(itemLayout, viewHolderClass),
            selectionListener = object : ArrayAdapter.OnItemSelectListener<TpgQuotation> {
                // The listener is always installed. With a null selectAction, taps are ignored and
                // position is unused.
                override fun onSelect(item: TpgQuotation, position: Int) {
                    selectAction?.invoke(item)
                }
            }
    )
}

/**
 * Wraps this adapter with a footer built from cell_quotation_footer. The callback gets the footer
 * view on each configure; null leaves it as inflated.
 */
fun ArrayAdapter<TpgQuotation>.decoratedWithFooter(footerViewConfigurator: ((View) -> Unit)?): DataAdapterDecorator<TpgQuotation> {

    return DataAdapterDecorator<TpgQuotation>(
            wrappedAdapter = this,
            footerViewConfigurator = DecoratorViewConfigurator(R.layout.cell_quotation_footer, onViewHolderConfigured = { view, _ ->
                footerViewConfigurator?.invoke(view)
            })
    )
}

package com.melvonix.tpg.common.android.view.tpgquotation

import android.view.View
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.logistics.TpgQuotation

class TpgQuotationViewHolder(itemView: View, listener: ArrayAdapter.OnItemSelectListener<TpgQuotation>?) : ModelViewHolder<TpgQuotation>(itemView, listener) {
    /**
     * Nullable so layouts without tpgQuotationView still bind. Only the base configure runs then.
     */
    private val quotationView: TpgQuotationView? = itemView.findViewById(R.id.tpgQuotationView)

    override fun configure(item: TpgQuotation) {
        super.configure(item)
        this.quotationView?.configure(item)
    }
}

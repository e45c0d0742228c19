/*
 * Marks a view that shows a TpgQuotationRequest through the generic ViewProtocol.
 */
package com.melvonix.tpg.common.android.view.tpgquotationrequest

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.tpg.domain.logistics.TpgQuotationRequest

interface TpgQuotationRequestViewProtocol : ViewProtocol<TpgQuotationRequest>

/*
 * Specialises ViewProtocol to TpgQuotation, inheriting every member without adding any.
 */
package com.melvonix.tpg.common.android.view.tpgquotation

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.tpg.domain.logistics.TpgQuotation

interface TpgQuotationViewProtocol : ViewProtocol<TpgQuotation>

/*
 * Declares TpgOrderView's configure contract as a ViewProtocol over TpgOrder and adds no members.
 */
package com.melvonix.tpg.common.android.view.tpgorder

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.tpg.domain.merchantable.TpgOrder

interface TpgOrderViewProtocol: ViewProtocol<TpgOrder> {
}

/*
 * Declares the view contract for views that show a single TpgDispatchOrder.
 */
package com.melvonix.tpg.common.android.view.tpgdispatchorder

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder

interface TpgDispatchOrderViewProtocol: ViewProtocol<TpgDispatchOrder>

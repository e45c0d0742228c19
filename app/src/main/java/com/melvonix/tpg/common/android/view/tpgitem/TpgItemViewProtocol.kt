/*
 * Specialises ViewProtocol to TpgItem, the contract TpgItemView implements.
 */
package com.melvonix.tpg.common.android.view.tpgitem

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.tpg.domain.logistics.TpgItem

interface TpgItemViewProtocol : ViewProtocol<TpgItem>

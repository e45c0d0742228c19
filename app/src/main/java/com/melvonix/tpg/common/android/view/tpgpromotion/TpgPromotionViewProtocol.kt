/*
 * Fixes the generic ViewProtocol to TpgPromotion, declaring no members of its own.
 */
package com.melvonix.tpg.common.android.view.tpgpromotion

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.tpg.domain.merchantable.TpgPromotion

interface TpgPromotionViewProtocol : ViewProtocol<TpgPromotion>

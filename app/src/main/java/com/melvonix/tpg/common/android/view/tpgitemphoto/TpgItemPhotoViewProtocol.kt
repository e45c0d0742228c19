/*
 * Ties the item-photo view to TpgItemPhoto through the shared ViewProtocol contract.
 */
package com.melvonix.tpg.common.android.view.tpgitemphoto

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.tpg.domain.logistics.TpgItemPhoto

interface TpgItemPhotoViewProtocol: ViewProtocol<TpgItemPhoto>

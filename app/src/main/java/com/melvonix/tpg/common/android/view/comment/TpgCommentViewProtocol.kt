/*
 * A marker interface that fixes ViewProtocol's model type to TpgComment.
 */
package com.melvonix.tpg.common.android.view.comment

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.tpg.domain.communications.TpgComment

interface TpgCommentViewProtocol : ViewProtocol<TpgComment>

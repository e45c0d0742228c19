/*
 * Binds ViewProtocol to NotifMessage and declares no members of its own.
 */
package com.melvonix.tpg.common.android.view.notifmessage

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.tpg.domain.messaging.NotifMessage

interface NotifMessageViewProtocol: ViewProtocol<NotifMessage> {
}

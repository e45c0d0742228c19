/*
 * Queues the send-notification command for this quotation. If queuing throws a permission error,
 * the completion gets this quotation, null result data and that exception.
 */
package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.permissions.Permissions

import org.json.JSONObject

fun TpgQuotation.sendNotification(completion: ((TpgQuotation, JSONObject?, Exception?) -> Unit)? = null): Unit {

    try {
        CommandManager.shared.addToQueue(TpgQuotationSendNotificationCommand(this, completion))
    } catch (e: Permissions.ExecuteException) {
        completion?.invoke(this, null, e)
    }
}

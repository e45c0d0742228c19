/*
 * Asks for a quotation to be accepted by queueing an accept command on the shared CommandManager.
 * The caller's callback is wrapped so that, on success, the quotation is marked Accepted and
 * touched in the shared universe before the caller is notified.
 */
@file:JvmName("TpgQuotationAcceptCommandKt")

package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject

fun TpgQuotation.accept(completion: ((TpgQuotation?, JSONObject?, Exception?) -> Unit)? = null) {
    val internalCompletion: ((TpgQuotation?, JSONObject?, Exception?) -> Unit) = { quotation: TpgQuotation?, json: JSONObject?, e: Exception? ->
        if (e == null) {
            // This runs only when no error is reported, so a failed command leaves the local
            // status unchanged.
            quotation?.quotationStatus = TpgQuotation.QuotationStatus.Accepted
            OMUniverse.shared().touch(quotation)
        }
        completion?.invoke(quotation, json, e)
    }

    try {
        val command = TpgQuotationAcceptCommand(this, internalCompletion)
        CommandManager.shared.addToQueue(command)
    } catch (e: Permissions.ExecuteException) {
        completion?.invoke(this, null, e)
    }
}

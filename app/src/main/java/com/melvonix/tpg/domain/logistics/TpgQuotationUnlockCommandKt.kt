/*
 * Queues an unlock command for this quotation and reports to the caller with this quotation in
 * place of the command's receiver.
 */
package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.permissions.Permissions

import org.json.JSONObject

fun TpgQuotation.unlock(completion: ((TpgQuotation?, JSONObject?, Exception?) -> Unit)? = null): Unit {

    val internalCompletion: (TpgQuotation, JSONObject?, Exception?) -> Unit = { _, resultData, error ->

        if (error != null) {
            completion?.invoke(this, resultData, error)
        } else {
            completion?.invoke(this, resultData, null)
        }
    }


    try {
        CommandManager.shared.addToQueue(TpgQuotationUnlockCommand(this, internalCompletion))
    } catch (e: Permissions.ExecuteException) {
        // Only here is the quotation argument null, which is why the caller's completion accepts a
        // nullable quotation.
        completion?.invoke(null, null, e)
    }
}

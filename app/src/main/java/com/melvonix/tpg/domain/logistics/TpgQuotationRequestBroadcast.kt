/*
 * Queues a broadcast command for a quotation request and forwards its result to the optional
 * completion. If queueing throws Permissions.ExecuteException, the completion gets the receiver,
 * no JSON and that exception.
 */
@file:JvmName("TpgQuotationRequestBroadcastCommandKt")

package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.permissions.Permissions
import org.json.JSONObject

fun TpgQuotationRequest.broadcast(
  completion: ((TpgQuotationRequest, JSONObject?, Exception?) -> Unit)? = null
) {
  try {
    CommandManager.shared.addToQueue(TpgQuotationRequestBroadcastCommand(this) { quotationRequest, json, e ->
      completion?.invoke(quotationRequest, json, e)
    })
  } catch (e: Permissions.ExecuteException) {
    completion?.invoke(this, null, e)
  }
}

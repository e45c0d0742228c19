/*
 * Queue command named broadcast that takes a quotation request and adds no fields beyond the base
 * OMCommand.
 */
package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.command.OMCommand
import org.json.JSONObject

/**
 * Broadcast a new quotation request.
 */
class TpgQuotationRequestBroadcastCommand(
  receiver: TpgQuotationRequest,
  completion: ((TpgQuotationRequest, JSONObject?, Exception?) -> Unit)?
) : OMCommand<TpgQuotationRequest>(receiver, completion) {

  override val commandName = "broadcast"
}

/*
 * Queue command named cancel that takes a quotation request and adds nothing beyond the base
 * OMCommand.
 */
package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.command.OMCommand
import org.json.JSONObject

class TpgQuotationRequestCancelCommand(
    receiver: TpgQuotationRequest,
    completion: ((TpgQuotationRequest, JSONObject?, Exception?) -> Unit)?
) : OMCommand<TpgQuotationRequest>(receiver, completion) {

    override val commandName = "cancel"
}

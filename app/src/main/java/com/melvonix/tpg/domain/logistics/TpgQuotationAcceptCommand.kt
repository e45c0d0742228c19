/*
 * Names the "accept" command for one quotation and carries the completion supplied by
 * TpgQuotation.accept.
 */
package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.command.OMCommand
import org.json.JSONObject

class TpgQuotationAcceptCommand(receiver: TpgQuotation, completion: ((TpgQuotation?, JSONObject?, Exception?) -> Unit)?) : OMCommand<TpgQuotation>(receiver, completion) {
    override val commandName: String
        get() = "accept"
}

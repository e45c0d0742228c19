/*
 * Names the "cancel" command for one quotation and carries the completion supplied by
 * TpgQuotation.cancel.
 */
package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.command.OMCommand
import org.json.JSONObject

class TpgQuotationCancelCommand(receiver: TpgQuotation, completion: ((TpgQuotation?, JSONObject?, Exception?) -> Unit)?) : OMCommand<TpgQuotation>(receiver, completion) {
    override val commandName: String
        get() = "cancel"
}

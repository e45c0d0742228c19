/*
 * A queued command named "unlock" that targets a quotation and forwards its result to the given
 * completion.
 */
package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.command.OMCommand

import org.json.JSONObject

internal class TpgQuotationUnlockCommand(receiver: TpgQuotation, completion: ((TpgQuotation, JSONObject?, Exception?) -> Unit)?): OMCommand<TpgQuotation>(receiver = receiver, completion = completion) {

    override val commandName: String = "unlock"

}

package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject
import java.util.Date

fun TpgQuotationRequest.cancel (completion: ((TpgQuotationRequest?, JSONObject?, Exception?) -> Unit)? = null) {
    try {
        // This wraps the caller's completion so local state changes only when the command reports
        // no error.
        val internalCompletion : ((TpgQuotationRequest?, JSONObject?, Exception?) -> Unit) = { quotationRequest, request, error ->

            // If there is no error, mark the quotation request as cancelled locally.
            if (error == null) {

                quotationRequest?.quotationRequestStatus = TpgQuotationRequest.QuotationRequestStatus.Cancelled
                // The expiry is set to the moment of cancellation, so the request counts as
                // expired from then on.
                quotationRequest?.expireAt = Date()

                OMUniverse.shared().touch(quotationRequest)
            }

            // Whatever happens, after the command completes we will call the original completion handler.
            completion?.invoke(quotationRequest, request, error)
        }

        // If addToQueue throws, internalCompletion never runs, so nothing is marked cancelled. The
        // caller is told at once, on the calling thread.
        CommandManager.shared.addToQueue(
            TpgQuotationRequestCancelCommand (
                this,
                internalCompletion
            )
        )
    } catch (e: Permissions.ExecuteException) {

        // If the command is not able to be executed,
        // then we will call the completion handler immediately
        // to notify the original caller.
        completion?.invoke(this, null, e)

    }
}

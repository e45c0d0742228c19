package com.melvonix.tpg.domain.messaging

import com.melvonix.firmament.command.OMCommand
import com.melvonix.tpg.domain.logistics.TpgQuotationRequest
import org.json.JSONObject

/**
 * Command for marking all quotation request broadcasts of a given activity type as read.
 */
internal class TpgQuotationRequestMarkAllReadCommand(
    receiver: TpgQuotationRequest,
    private val activityType: String,
    completion: ((TpgQuotationRequest, JSONObject?, Exception?) -> Unit)?
) : OMCommand<TpgQuotationRequest>(receiver, completion) {
    /**
     * The serialized command carries activityType, the same value markAllRead used to choose which
     * broadcasts it marked read locally.
     */
    override val commandName = "mark_all_read"
    override fun toJson(): JSONObject = super.toJson().apply {
        put("activityType", activityType)
    }
}

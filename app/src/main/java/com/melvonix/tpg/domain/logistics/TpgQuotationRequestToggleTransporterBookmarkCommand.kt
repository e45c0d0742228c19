/*
 * Queue command named toggle_transporter_bookmark for a quotation request. It also carries a
 * transporter profile reference, which its JSON adds to the base command's output, so the command
 * identifies which transporter is toggled.
 */
package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.tpg.domain.profiles.TpgTransporterProfile
import org.json.JSONObject

/**
 * Mark or unmark a transporter as a favorite transporter.
 */
class TpgQuotationRequestToggleTransporterBookmarkCommand(
    receiver: TpgQuotationRequest,
    private val transporterProfile: OMReference<TpgTransporterProfile>,
    completion: ((TpgQuotationRequest, JSONObject?, Exception?) -> Unit)? = null
) : OMCommand<TpgQuotationRequest>(receiver, completion) {

    override val commandName = "toggle_transporter_bookmark"

    /**
     * Puts the reference under transporterProfile into the JSON the base command builds.
     */
    override fun toJson(): JSONObject {
        return super.toJson()
            .put("transporterProfile", transporterProfile.toJson())
    }
}

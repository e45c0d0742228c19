package com.melvonix.tpg.domain.profiles

import com.melvonix.firmament.command.OMCommand
import org.json.JSONObject

/**
 * Command to send welcome messages to the user associated with the [TpgCustomerProfile].
 */
class TpgCustomerProfileSendWelcomeMessageCommand(
    receiver: TpgCustomerProfile,
    completion: ((answer: TpgCustomerProfile, output: JSONObject?, error: Exception?) -> Unit)?
) : OMCommand<TpgCustomerProfile>(receiver, completion) {
    /**
     * Name that identifies this command when queued. Changing it changes which command is
     * requested.
     */
    override val commandName = "send_welcome_message"
}

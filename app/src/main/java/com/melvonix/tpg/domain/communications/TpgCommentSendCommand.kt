/*
 * A command on a comment that carries the name "send" and passes its result to the completion.
 */
package com.melvonix.tpg.domain.communications

import com.melvonix.firmament.command.OMCommand
import org.json.JSONObject

class TpgCommentSendCommand(
    receiver: TpgComment,
    completion: ((TpgComment, JSONObject?, Exception?) -> Unit)? = null
) : OMCommand<TpgComment>(receiver, completion) {
    override val commandName: String = "send"
}

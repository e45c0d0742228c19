/*
 * Renews a Session by POSTing its refresh token to sessions/<id>/renew and handing the parsed
 * Session back through the completion. The token is read from the receiver when the command is
 * built. On success, the reply's modifiedAt is compared with the local send time to set the shared
 * Session.timeDrift. Transport and parsing failures reach the completion with a null session.
 */
package com.melvonix.firmament.identity.command

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.identity.Session
import com.melvonix.firmament.universe.DeserializationException
import com.melvonix.firmament.universe.OMUniverse
import java.util.Date
import org.json.JSONObject

class RenewCommand(
    receiver: Session,
    completion: ((Session?, JSONObject?, Exception?) -> Unit)?
) : OMCommand<Session>(receiver, completion) {
    override val commandName: String = "renew"

    /** The refresh token. */
    private val refreshToken = receiver.refreshToken

    /**
     * The body key comes from the Session property name, so it is "refreshToken".
     */
    override fun toJson(): JSONObject =
        super.toJson().put(Session::refreshToken.name, refreshToken)

    override fun execute() {
        val path = ClientPath("sessions/${receiver.id}/$commandName")
        // Taken before sending, so the drift includes the round trip; for example, if modifiedAt
        // is 10,000 ms and requestTime is 9,200 ms, timeDrift becomes 800.
        val requestTime = Date()

        // If no apiClient is set, nothing is sent and the completion is not invoked.
        OMUniverse.shared().apiClient?.send(RequestMethod.POST, path, toJson()) { json, error ->

            if (json != null && error == null) {
                try {
                    // Only the first parsed Session is used; an empty result gives a null session
                    // and leaves timeDrift unchanged.
                    val session = OMUniverse.shared().apiClient?.objectsFromResponse(Session::class.java, json)?.firstOrNull()
                    session?.modifiedAt?.let { Session.timeDrift = it.time - requestTime.time }
                    completion?.invoke(session, json, error)
                } catch (e: DeserializationException) {
                    completion?.invoke(null, json, e)
                }
            } else {
                completion?.invoke(null, json, error)
            }
        }
    }
}

package com.melvonix.firmament.identity.command

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.identity.Session
import com.melvonix.firmament.universe.DeserializationException
import com.melvonix.firmament.universe.OMUniverse

import java.util.Date

import org.json.JSONObject

/**
 * Command class `ExtendCommand` used with `Session` object.
 *
 * The `ExtendCommand` class is used to execute an extend command for the `Session` object.
 * It extends support for the `OMCommand` class.
 *
 * This class is **internal** to the framework SDK to be used for system level administration.
 *
 */
internal class ExtendCommand(
    receiver: Session,
    completion: ((Session?, JSONObject?, Exception?) -> Unit)?

) : OMCommand<Session>(receiver, completion) {
    /**
     * The unique name of this `OMCommand`
     */
    override val commandName: String
        get() = "extend"

    /**
     * Execute the `Command`.
     *
     * The extend command of a `Session` requires a different handler to set the `Session.timeDrift`
     * variable.  This override will ensure that the `Session.timeDrift` variable gets set.
     *
     */
    override fun execute() {
        // Builds a path such as "sessions/<id>/extend" from the receiver's id and the command
        // name.
        val path = ClientPath("sessions/${receiver.id}/$commandName")
        // Captured before sending, so the drift measured below also includes request latency. For
        // example, a server modifiedAt of 10,000 ms against a local 9,400 ms gives a timeDrift of
        // 600.
        val now = Date()

        OMUniverse.shared().apiClient?.send(RequestMethod.POST, path, toJson()) {
            response, error ->

            if (response != null && error == null) {
                try {
                    val session = OMUniverse.shared().apiClient
                        ?.objectsFromResponse(Session::class.java, response)?.firstOrNull()
                    // Without a returned session or its modifiedAt, the previous timeDrift is
                    // kept.
                    session?.modifiedAt?.let {
                        Session.timeDrift = it.time - now.time
                    }

                    completion?.invoke(session, response, error)
                }
                catch (exception: DeserializationException) {
                    // A parse failure yields a null session but still passes the raw response.
                    completion?.invoke(null, response, exception)
                }
            }
            else
                completion?.invoke(null, response, error)
        }
    }
}

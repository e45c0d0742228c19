package com.melvonix.firmament.identity.command

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.identity.Session
import com.melvonix.firmament.permissions.Permissions
import org.json.JSONObject

/**
 * Renews the session.
 *
 * @param completion Completion to call when command finishes executing.
 *
 * @returns If successful, passed `Session` is the renewed `Session`.
 */
fun Session.renew(completion: ((Session?, JSONObject?, Exception?) -> Unit)? = null) {
    // Marks the returned session inserted only when there is no error. A null session is left
    // untouched.
    val internalCompletion: (session: Session?, json: JSONObject?, error: Exception?) -> Unit = { session, json, error ->
        session?.isInserted = error == null
        completion?.invoke(session, json, error)
    }

    try {
        CommandManager.shared.addToQueue(command = RenewCommand(this, internalCompletion))
    } catch (exception: Permissions.ExecuteException) {
        // A queueing refusal skips internalCompletion, so inserted is unchanged and the caller
        // gets this session with no json.
        completion?.invoke(this, null, exception)
    }
}

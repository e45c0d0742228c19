package com.melvonix.firmament.authentication

import android.util.Log
import com.melvonix.firmament.identity.Session
import com.melvonix.firmament.identity.command.extend
import com.melvonix.firmament.identity.command.renew
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject
import java.util.Date

class SessionManager {
    companion object {
        @Volatile private var INSTANCE: SessionManager? = null

        fun shared(): SessionManager = INSTANCE ?: synchronized(this) {
            INSTANCE ?: SessionManager().also { INSTANCE = it }
        }
    }


    /**
     * True while one extend or renew request is in flight. Other callers queue in observers
     * instead of starting a second request.
     */
    var isExtendingOrRenewingSession = false
        private set

    // Completions waiting for the extension or renewal in progress
    private val observers = ArrayList<(Session?, Exception?) -> Unit>()

    /// Attempts to renew the current session
    /// - parameter completion: Called with either an authenticated Session or error
    fun renewSession(completion: (Session?, Exception?) -> Unit) {
        // Only a renewable session is renewed. With none, completion gets (null, null): neither a
        // session nor an error.
        val currentSession = OMUniverse.shared().session?.takeIf { it.isRenewable }
        currentSession?.let {
            it.renew { session, _, error ->
                if (session != null && error == null) {
                    // The shared session is replaced only on success. On failure the old session
                    // stays in place.
                    OMUniverse.shared().session = session
                }
                completion(session, error)
            }
        } ?: completion(null, null)
    }

    /// Attempts to extend the current session. If the session has expired, it will be renewed instead.
    /// - parameter completion: Called with either an authenticated Session or error
    fun extendOrRenewSessionIfRequired(completion: (Session?, Exception?) -> Unit) {
        val currentSession = OMUniverse.shared().session?.takeIf { it.isRenewable }
        currentSession?.let {
            // Calls arriving mid-request are queued and receive that request's result.
            if (isExtendingOrRenewingSession) {
                observers.add(completion)
                return
            }
            // A session before shouldExtendAt and not expired is returned as is, with no request.
            if (Date().time < it.shouldExtendAt.time && !it.hasExpired) {
                completion(it, null)
                return
            }

            // Shared by extend and renew. It clears the flag before notifying, so an observer may
            // start a new request. Every queued completion, this caller's included, gets the same
            // result once and is removed.
            val completionHandler = { sessionResult: Session?, _: JSONObject?, error: Exception? ->
                // Make sure state is set to not extending
                isExtendingOrRenewingSession = false

                // Use session result if available and no error
                val session = sessionResult?.takeIf { error == null }

                // Update session
                session?.let { OMUniverse.shared().session = it }

                // Inform handlers
                val pending = ArrayList(observers)
                observers.clear()
                pending.forEach { observer -> observer(session, error) }
            }

            isExtendingOrRenewingSession = true
            // The caller is queued too, so completionHandler answers it along with the others.
            observers.add(completion)

            if (it.hasExpired) {
                Log.d("Firmament.OMUniverse","Attempting to renew session...")
                currentSession.renew { session, _, error ->
                    completionHandler(session, null, error)
                    if (session != null && error == null) {
                        Log.d("Firmament.OMUniverse","Renewed session ${currentSession.id} (new id = ${session.id}, new expiry date = ${session.tokenExpireAt})")
                    }
                }
            } else {
                Log.d("Firmament.OMUniverse","Attempting to extend session...")
                currentSession.extend { session, _, error ->
                    completionHandler(session, null, error)
                    if (session != null && error == null) {
                        Log.d("Firmament.OMUniverse","Extended session ${session.id} (new expiry date = ${session.tokenExpireAt})")
                    }
                }
            }
            return
        }
        // No renewable session: completion gets (null, null).
        completion(null, null)
    }

}

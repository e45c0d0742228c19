/*
 * Keeps one socket.io connection to the realtime server and manages room subscriptions on it for
 * OMRealtimeSubscription objects. createSocket builds the socket from the universe's environment
 * and current session. connectIfNeeded renews the session when there is no socket or the session
 * has expired, then waits for the server's ready event. subscribe and unsubscribe attach or detach
 * one listener per subscription, emitting subscribe or unsubscribe only for a room's first or last
 * listener. subscribedEvents records the rooms held on the current socket; reconnect replays them,
 * and disconnectRealtime drops them together with the socket.
 */
package com.melvonix.firmament.realtimeapi

import android.net.Uri
import com.melvonix.firmament.authentication.SessionManager
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.universe.OMUniverse
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONObject

class OMRealtimeApiClient {

    /**
     * Null means no socket exists yet; the subscribe and connect paths create one lazily after a
     * session renewal.
     */
    private var _sharedSocket: Socket? = null
    /**
     * Room names subscribed on the current socket, added optimistically in subscribe and removed
     * on subscribe_error, unsubscribe or disconnect.
     */
    internal val subscribedEvents = HashSet<String>()

    /**
     * rawValue is the event name sent to and received from the server.
     */
    enum class Event(val rawValue: String) {
        SUBSCRIBE("subscribe"),
        SUBSCRIBED("subscribed"),
        UNSUBSCRIBE("unsubscribe"),
        SUBSCRIBE_ERROR("subscribe_error"),
        CONNECTION_READY("connection_ready")
    }

    sealed class RealtimeError(message: String) : Exception(message) {
        /**
         * A null server message is replaced by the default text, so the exception always carries a
         * message.
         */
        data class SubscribeError(override val message: String?) : RealtimeError(message ?: "Failed to subscribe due to unknown error.")
    }

    private fun getSocketUri(): String {
        val baseUrl = OMUniverse.shared().delegate?.baseUrlForEnvironment(OMUniverse.shared().environment) ?: ""
        val host = OMUniverse.shared().delegate?.host(OMUniverse.shared().environment) ?: ""
        val scheme = if (baseUrl.startsWith("https")) "https" else "http"
        return "${scheme}://${host}"
    }

    /**
     * The tenant is the base URL's final path segment, so a base URL whose path ends in "/acme"
     * yields "acme".
     */
    private fun getTenant(): String? {
        val baseUrl = OMUniverse.shared().delegate?.baseUrlForEnvironment(OMUniverse.shared().environment) ?: ""
        val url = Uri.parse(baseUrl)
        return url.lastPathSegment
    }

    private fun createSocket(): Socket {
        val socketUri = getSocketUri()
        
        val options = IO.Options().apply {
            val queryParams = mutableListOf(
                "X-Harbour-Application-Key=${OMUniverse.shared().applicationKey}"
            )

            // Application key, authorization and tenant are passed as query parameters of the handshake.
            OMUniverse.shared().currentUser?.session?.let { session ->
                session.token.let {
                    // The space after Bearer is written percent-encoded because the query string
                    // is joined by hand instead of being encoded by the library.
                    queryParams.add("Authorization=Bearer%20$it")
                }
            }

            getTenant()?.let {
                queryParams.add("Tenant=$it")
            }

            query = queryParams.joinToString("&")
            // forceNew gives each socket its own connection rather than one shared with earlier
            // sockets for the same URI.
            forceNew = true
            // Only the websocket transport is allowed, so no HTTP long-polling fallback is
            // attempted.
            transports = arrayOf("websocket")
        }

        return IO.socket(socketUri, options)
    }

    internal fun connectIfNeeded(completion: ((Socket?) -> Unit)?) {
        val socket = _sharedSocket
        if (socket == null) {
            val sessionManager = SessionManager.shared()

            // After renewal the new socket is stored and the recursive call takes the
            // existing-socket branch.
            sessionManager.extendOrRenewSessionIfRequired { _, _ ->
                _sharedSocket = createSocket()
                // Recursively call connectIfNeeded after session is renewed
                connectIfNeeded(completion)
            }
            return
        }

        // Check if session expired
        val session = OMUniverse.shared().session
        if (session?.hasExpired == true) {
            // Disconnecting nulls the socket, so the recursive call after renewal falls into the
            // creation branch above.
            disconnectRealtime()
            
            val sessionManager = SessionManager.shared()
            sessionManager.extendOrRenewSessionIfRequired { _, _ ->
                connectIfNeeded(completion)
            }
            return
        }

        if (!socket.connected()) {
            // Completion waits for the server's own connection_ready event, not the library's
            // connect event. A connect error reports null instead.
            socket.once(Event.CONNECTION_READY.rawValue) {
                completion?.invoke(socket)
            }
            socket.once(Socket.EVENT_CONNECT_ERROR) {
                completion?.invoke(null)
            }
            socket.connect()
        } else {
            completion?.invoke(socket)
        }
    }

    internal fun reconnect() {
        // Snapshots each subscribed room's listeners before the set is cleared, so they can be
        // re-attached once the server confirms the room again.
        val existingListeners = HashMap<String, MutableList<Emitter.Listener>>()
        subscribedEvents.forEach { event ->
            val listeners = mutableListOf<Emitter.Listener>()
            existingListeners[event] = listeners
            _sharedSocket?.listeners(event)?.forEach { listener ->
                listeners.add(listener)
            }
        }

        subscribedEvents.clear()

        connectIfNeeded { socket ->
            if (socket != null) {
                socket.on(Event.SUBSCRIBED.rawValue) { args ->
                    val subscribedEvent = args.firstOrNull() as? String
                    if (subscribedEvent != null) {
                        subscribedEvents.add(subscribedEvent)
                        // All listeners for the room are removed before the snapshot is re-added,
                        // so a room is never left with duplicate handlers.
                        socket.off(subscribedEvent)
                        existingListeners[subscribedEvent]?.forEach { listener ->
                            socket.on(subscribedEvent, listener)
                        }
                        existingListeners.remove(subscribedEvent)

                        // With two saved rooms, two subscribe events are emitted. After the second
                        // acknowledgement the map is empty and this shared handler is removed.
                        if (existingListeners.isEmpty()) {
                            socket.off(Event.SUBSCRIBED.rawValue)
                        }
                    }
                }

                existingListeners.keys.forEach { event ->
                    socket.emit(Event.SUBSCRIBE.rawValue, event)
                }
            }
        }
    }

    internal fun <ReceiverType: OMObject> subscribe(event: String, subscription: OMRealtimeSubscription<ReceiverType>) {
        if (_sharedSocket == null) {
            val sessionManager = SessionManager.shared()
            
            // Same lazy creation as in connectIfNeeded, but subscribe repeats itself so that the
            // expiry check runs again on the new socket.
            sessionManager.extendOrRenewSessionIfRequired { session, error ->
                _sharedSocket = createSocket()
                // Recursively call subscribe after socket is created
                subscribe(event, subscription)
            }
            return
        }

        // Check if session expired
        if (OMUniverse.shared().session?.hasExpired == true) {
            disconnectRealtime()
            
            val sessionManager = SessionManager.shared()
            sessionManager.extendOrRenewSessionIfRequired { _, _ ->
                _sharedSocket = createSocket()
                // Recursively call subscribe after new socket created
                subscribe(event, subscription)
            }
            return
        }

        connectIfNeeded { socket ->
            if (socket != null) {
                // Existing listeners mean the room is already joined, so only this subscription's
                // handler is added and nothing is emitted.
                if (socket.hasListeners(event)) {
                    val listener = Emitter.Listener { args ->
                        val jsonData = args.firstOrNull() as? JSONObject
                        subscription.socketEventHandler?.invoke(jsonData)
                    }
                    socket.on(event, listener)
                    subscription.socketHandler = listener
                } else {
                    subscribedEvents.add(event)
                    
                    val listener = Emitter.Listener { args ->
                        val jsonData = args.firstOrNull() as? JSONObject
                        subscription.socketEventHandler?.invoke(jsonData)
                    }
                    
                    socket.on(event, listener)
                    subscription.socketHandler = listener
                    
                    val errorListener = Emitter.Listener { args ->
                        val errorEvent = args.firstOrNull() as? String
                        subscription.errorHandler?.invoke(
                            RealtimeError.SubscribeError(errorEvent)
                        )
                        subscribedEvents.remove(event)
                    }
                    
                    // The acknowledgement removes the pending error listener, so a later
                    // subscribe_error for another room cannot reach this subscription.
                    socket.once(Event.SUBSCRIBED.rawValue) { args ->
                        val subscribedEvent = args.firstOrNull() as? String
                        if (subscribedEvent != null) {
                            subscribedEvents.add(subscribedEvent)
                        }
                        socket.off(Event.SUBSCRIBE_ERROR.rawValue, errorListener)
                    }
                    
                    socket.once(Event.SUBSCRIBE_ERROR.rawValue, errorListener)
                    
                    socket.emit(Event.SUBSCRIBE.rawValue, event)
                }
            }
        }
    }

    internal fun unsubscribe(subscription: OMRealtimeSubscription<*>) {
        // Without a room name there is nothing to detach.
        val socketRoomName = subscription.socketRoomName ?: return
        _sharedSocket?.off(socketRoomName, subscription.socketHandler)
        
        // UNSUBSCRIBE is sent only once the last subscription's handler for the room has been
        // removed. If there is no socket the check yields null, so nothing is sent.
        if (_sharedSocket?.hasListeners(socketRoomName) == false) {
            _sharedSocket?.emit(Event.UNSUBSCRIBE.rawValue, socketRoomName)
            subscribedEvents.remove(socketRoomName)
        }

        // When no rooms remain, the whole connection is closed.
        if (subscribedEvents.isEmpty()) {
            disconnectRealtime()
        }
    }

    fun disconnectRealtime() {
        // Each room is unsubscribed on the server and all of its local listeners are dropped
        // before the socket closes.
        subscribedEvents.forEach { event ->
            _sharedSocket?.emit(Event.UNSUBSCRIBE.rawValue, event)
            _sharedSocket?.off(event)
        }
        subscribedEvents.clear()
        _sharedSocket?.disconnect()
        // Clearing the reference makes the next subscribe or connect build a fresh socket with the
        // current session token.
        _sharedSocket = null
    }
}

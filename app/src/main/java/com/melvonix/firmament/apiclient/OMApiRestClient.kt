/*
 * Sends JSON:API requests, file uploads and file downloads to a REST backend through one shared
 * Volley queue, and turns failures into OMApiError values. Every request reads its headers fresh
 * from OMUniverse state. Send and upload first let SessionManager extend or renew the session, and
 * only then build and dispatch the request; download skips that step. Error responses pass through
 * parseVolleyError, which stores deprecation data on OMUniverse and broadcasts events for a
 * blacklisted session, a disabled application or maintenance. BASE_URL is static and should be set
 * through withBaseUrl before paths are resolved, since it starts empty.
 */
package com.melvonix.firmament.apiclient

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.Volley
import com.melvonix.firmament.apiclient.request.DataRequest
import com.melvonix.firmament.apiclient.request.FileUploadConnection
import com.melvonix.firmament.apiclient.request.JsonApiRequest
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.authentication.SessionManager
import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.firmament.json.getJsonApiDocument
import com.melvonix.firmament.serialization.dateFromHttpHeader
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class OMApiRestClient private constructor(context: Context) : OMApiClientProtocol {

    // OMApiClientProtocol Adopter
    internal val headers: Map<String, String> get() {
        // The map is rebuilt on each access, so a new session token or installation is picked up
        // by the next request without any cache to clear.
        val headers = hashMapOf<String, String>(
            Pair("Content-Type", "application/vnd.api+json"),
            Pair("Accept", "application/vnd.api+json"),
            Pair("X-Harbour-Application-Key", OMUniverse.shared().applicationKey)
        )
        // The installation id is lowercased, so the header value does not depend on how the id's
        // toString cases it.
        OMUniverse.shared().installation?.let { installation ->
            headers["X-Harbour-Installation"] = installation.id.toString().toLowerCase()
        }
        // With no session the Authorization header is left out entirely rather than sent empty.
        OMUniverse.shared().session?.let { session ->
            headers["Authorization"] = "Bearer " + session.token
        }
        return headers
    }

    override fun headers(): Map<String, String> {
        return headers
    }

    // OMApiClient Core
    private val requestQueue: RequestQueue by lazy {
        // Built lazily, so the queue is only created when the first request is added.
        Volley.newRequestQueue(context.applicationContext)
    }

    internal fun <T> addToRequestQueue(request: Request<T>) {
        requestQueue.add(request)
    }

    private fun extendOrRenewSessionIfRequired(
        method: RequestMethod,
        path: ClientPath,
        completion: () -> Unit
    ) {
        // Renewal is skipped only for a POST whose path contains sessions/<x>/renew or
        // sessions/<x>/extend, so the renew call itself does not trigger another renewal. For
        // example, a POST to "v1/sessions/abc/renew" runs completion directly, while a GET to the
        // same path still goes through SessionManager.
        if (method != RequestMethod.POST || !Regex("sessions/.*/(renew|extend)").containsMatchIn(path.path)) {
            // Both callback arguments are ignored, so the request is sent whether or not the
            // renewal succeeded.
            SessionManager.shared().extendOrRenewSessionIfRequired { _, _ ->
                completion()
            }
        } else {
            completion()
        }
    }

    // Send JSON-API Document Request
    override fun send(method: RequestMethod, path: ClientPath, body: JSONObject?, completion: ((JSONObject?, OMApiError?) -> Unit)?) {
        extendOrRenewSessionIfRequired(method, path) {
            val url = path.absoluteUrl(BASE_URL)
            val headers = this.headers
            // A null body gives null parameters, so the request carries no document.
            val parameters = body?.let { it.getJsonApiDocument() }
            val responseListener = Response.Listener<JSONObject> { response ->
                completion?.invoke(response, null)
            }
            val errorListener = Response.ErrorListener { error ->
                val apiError = parseVolleyError(error)
                completion?.invoke(null, apiError)
            }
            val request = JsonApiRequest(method, url, parameters, headers, responseListener, errorListener)
            addToRequestQueue(request)
        }
    }

    // Send JSON-API Document Request
    override fun send(method: RequestMethod, path: ClientPath, list: JSONArray?, completion: ((JSONObject?, OMApiError?) -> Unit)?) {
        extendOrRenewSessionIfRequired(method, path) {
            val url = path.absoluteUrl(BASE_URL)
            val headers = this.headers
            // Same flow as the JSONObject overload; only the body is built from an array.
            val parameters = list?.let { it.getJsonApiDocument() }
            val responseListener = Response.Listener<JSONObject> { response ->
                completion?.invoke(response, null)
            }
            val errorListener = Response.ErrorListener { error ->
                val apiError = parseVolleyError(error)
                completion?.invoke(null, apiError)
            }
            val request = JsonApiRequest(method, url, parameters, headers, responseListener, errorListener)
            addToRequestQueue(request)
        }
    }

    // Upload File
    override fun upload(method: RequestMethod, path: ClientPath, file: OMFile, uploadProgress: ((currentProgress: Int, total: Int) -> Unit)?, completion: ((JSONObject?, OMApiError?) -> Unit)?) {
        extendOrRenewSessionIfRequired(method, path) {
            val fileUploadConnection = FileUploadConnection(
                    method,
                    path.absoluteUrl(BASE_URL),
                    headers,
                    Response.Listener<JSONObject> { response ->
                        completion?.invoke(response, null)
                    },
                    Response.ErrorListener { error ->
                        val apiError = parseVolleyError(error)
                        completion?.invoke(null, apiError)
                    }
            )
            // Exceptions thrown synchronously by upload are wrapped directly and do not go through
            // parseVolleyError, so they never set deprecation data or send broadcasts.
            try {
                fileUploadConnection.upload(file, uploadProgress)
            } catch (error: Exception) {
                completion?.invoke(null, OMApiError(VolleyError(error)))
            }
        }
    }

    // Download File
    override fun download(method: RequestMethod, file: OMFile, completion: ((ByteArray?, OMApiError?) -> Unit)?) {
        // A file with its own url is fetched from that address with no headers, so neither the
        // application key nor the bearer token is sent there. Otherwise the URL becomes BASE_URL +
        // "/files/" + id + "?raw=true", sent with the full headers.
        val fileResourcePath = file.url ?: BASE_URL + "/files/" + file.id + "?raw=true"
        val request = DataRequest(
                method,
                fileResourcePath,
                if (file.url == null) headers else emptyMap(),
                Response.Listener<ByteArray> { response ->
                    completion?.invoke(response, null)
                },
                Response.ErrorListener { error ->
                    val apiError = parseVolleyError(error)
                    completion?.invoke(null, apiError)
                }
        )
        addToRequestQueue(request)
    }

    /**
     * The deprecation headers are read on every error first; after that, at most one special error
     * is returned, checked in the order blacklisted, disabled, maintenance.
     */
    internal fun parseVolleyError(volleyError: VolleyError) : OMApiError {
        // Check Application Deprecation
        volleyError.networkResponse?.allHeaders?.find { it.name.toLowerCase(Locale.US) == "deprecation" }?.value?.let { deprecationHeader ->
            if (!deprecationHeader.isNullOrEmpty()) {
                OMUniverse.shared().applicationDeprecateAt = deprecationHeader.dateFromHttpHeader
                // Only read once a non-empty deprecation header was found.
                volleyError.networkResponse?.allHeaders?.find { it.name.toLowerCase(Locale.US) == "link" }?.value?.let { recoveryUrl ->
                    // The link header wraps the URL in angle brackets
                    if (TextUtils.getTrimmedLength(recoveryUrl) > 2) {
                        // Drops the first and last character. For example, "<abc>" has trimmed
                        // length 5, so substring(1, 4) gives "abc".
                        val recoveryUrlString = recoveryUrl.substring(1, TextUtils.getTrimmedLength(recoveryUrl) - 1)
                        OMUniverse.shared().applicationRecoveryUrl = recoveryUrlString
                    }
                }
            }
        }

        val apiError = OMApiError(volleyError)

        // Check Session Blacklisted
        apiError.jsonApiErrors.firstOrNull { it.title == "Session Blacklisted" }?.let {
            // The session is cleared before the broadcast, and sendBroadcastSync runs the
            // receivers before returning, so they already see no session.
            OMUniverse.shared().clearUserSession()
            LocalBroadcastManager.getInstance(OMUniverse.shared().context).sendBroadcastSync(Intent("com.melvonix.firmament.universe.OMUniverse.actions.sessionBlacklisted"))
            return SessionBlacklistedError(volleyError)
        }

        // Check Application Disabled
        apiError.jsonApiErrors.firstOrNull { it.title == "Deprecation Notice" }?.let {
            // The title alone is not enough; the response must also have status 412, or the error
            // falls through to the next check.
            if (volleyError.networkResponse != null && volleyError.networkResponse!!.statusCode == 412) {
                LocalBroadcastManager.getInstance(OMUniverse.shared().context).sendBroadcastSync(Intent("com.melvonix.firmament.universe.OMUniverse.actions.applicationDisabled"))
                return ApplicationDisabledError(volleyError)
            }
        }

        // Check Under Maintenance
        apiError.jsonApiErrors.firstOrNull { it.title == "Under Maintenance" }?.let {
            // Likewise, this needs status 503 together with the matching title.
            if (volleyError.networkResponse != null && volleyError.networkResponse!!.statusCode == 503) {
                LocalBroadcastManager.getInstance(OMUniverse.shared().context).sendBroadcastSync(Intent("com.melvonix.firmament.universe.OMUniverse.actions.underMaintenance"))
                return UnderMaintenanceError(volleyError)
            }
        }


        // Any other failure comes back as a plain OMApiError.
        return apiError
    }

    // Singleton
    companion object {

        @Volatile
        private var SHARED: OMApiRestClient? = null
        /**
         * Static, so one call to withBaseUrl changes the URL for every later request of the single
         * instance.
         */
        internal var BASE_URL: String = ""

        fun shared(context: Context): OMApiRestClient {
            // Double-checked locking. With @Volatile, a thread that skips the lock still sees a
            // fully built instance, and only one instance is ever created.
            return SHARED ?: synchronized(this) {
                SHARED ?: OMApiRestClient(context).also { SHARED = it }
            }
        }

        /**
         * After the first instance exists, the context passed here is ignored; only the base URL
         * is updated.
         */
        fun withBaseUrl(context: Context, baseUrl: String): OMApiRestClient {
            BASE_URL = baseUrl
            return shared(context)
        }
    }
}

/*
 * Sends a JSON:API request through Volley's JsonObjectRequest and parses the reply into a
 * JSONObject. The constructor copies the extra headers and sets a 60-second timeout with no
 * retries. getHeaders layers the JSON:API Content-Type and Accept defaults first, then the base
 * headers, then the extra headers, so each later layer overrides the earlier ones.
 * parseNetworkResponse records the Deprecation and Link values on the shared OMUniverse the same
 * way the raw-byte request does. It turns an empty 204 reply into an empty object and reports
 * charset or JSON failures as ParseError.
 */
package com.melvonix.firmament.apiclient.request

import android.text.TextUtils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest
import com.melvonix.firmament.serialization.dateFromHttpHeader
import com.melvonix.firmament.universe.OMUniverse
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Locale
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

open class JsonApiRequest(method: RequestMethod, url: String, body: JSONObject? = null, headers: Map<String, String> = emptyMap(), listener: Response.Listener<JSONObject>? = null, errorListener: Response.ErrorListener? = null) : JsonObjectRequest(method.volley, url, body, listener, errorListener) {

    private val additionalHeaders = linkedMapOf<String, String>()

    init {
        additionalHeaders.putAll(headers)
        // The arguments are timeout in milliseconds, maximum retries and backoff multiplier; with
        // zero retries the multiplier of 1 never applies.
        retryPolicy = DefaultRetryPolicy(60 * 1000, 0, 1f)
    }

    override fun getHeaders(): MutableMap<String, String> {
        val map = linkedMapOf<String, String>("Content-Type" to "application/vnd.api+json", "Accept" to "application/vnd.api+json")
        super.getHeaders()?.let { map.putAll(it) }
        map.putAll(additionalHeaders)
        return map
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
        response.allHeaders?.firstOrNull { it.name.toLowerCase(Locale.US) == "deprecation" }?.value?.let { value ->
            if (value.isNotEmpty()) {
                val applicationDeprecateAt = value.dateFromHttpHeader
                OMUniverse.shared().applicationDeprecateAt = applicationDeprecateAt
                val recoveryUrl = response.allHeaders?.firstOrNull { it.name.toLowerCase(Locale.US) == "link" }?.value
                // The link header value is wrapped in angle brackets
                if (recoveryUrl != null && TextUtils.getTrimmedLength(recoveryUrl) > 2) {
                    OMUniverse.shared().applicationRecoveryUrl = recoveryUrl.substring(1, TextUtils.getTrimmedLength(recoveryUrl) - 1)
                }
            }
        }

        val data = response.data
        // Only a 204 with a missing or empty body takes this path; an empty 200 body still reaches
        // the JSON parser and fails with ParseError.
        if ((data?.size ?: 0) == 0 && response.statusCode == 204) {
            return Response.success(JSONObject(), HttpHeaderParser.parseCacheHeaders(response))
        }

        try {
            // Uses the charset named in Content-Type, or PROTOCOL_CHARSET when none is given.
            val jsonString = String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET)) ?: Charsets.UTF_8)
            return Response.success(JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            return Response.error(ParseError(e))
        } catch (e: JSONException) {
            return Response.error(ParseError(e))
        }
    }

}

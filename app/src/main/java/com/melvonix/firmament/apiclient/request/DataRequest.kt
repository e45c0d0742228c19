/*
 * Runs a Volley request whose response body is delivered as raw bytes, with caller-supplied
 * headers merged over the base request headers. While the response is parsed, a non-empty
 * Deprecation header is turned into a date and stored on the shared OMUniverse. The Link header is
 * stored there too, with its surrounding angle brackets removed. Status codes 200 through 399
 * succeed with cache headers attached, and any other code becomes a VolleyError.
 */
package com.melvonix.firmament.apiclient.request

import android.text.TextUtils
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.melvonix.firmament.serialization.dateFromHttpHeader
import com.melvonix.firmament.universe.OMUniverse
import java.util.Locale

open class DataRequest(method: RequestMethod, url: String, headers: Map<String, String> = emptyMap(), protected val listener: Response.Listener<ByteArray>? = null, errorListener: Response.ErrorListener? = null) : Request<ByteArray>(method.volley, url, errorListener) {

    private val additionalHeaders = linkedMapOf<String, String>()

    init {
        additionalHeaders.putAll(headers)
    }

    override fun getHeaders(): MutableMap<String, String> {
        val map = linkedMapOf<String, String>()
        super.getHeaders()?.let { map.putAll(it) }
        // Added after the base headers, so caller values win when names repeat.
        map.putAll(additionalHeaders)
        return map
    }

    override fun parseNetworkResponse(response: NetworkResponse?): Response<ByteArray> {

        response?.allHeaders?.firstOrNull { it.name.toLowerCase(Locale.US) == "deprecation" }?.value?.let { value ->
            if (value.isNotEmpty()) {

                val applicationDeprecateAt = value.dateFromHttpHeader
                OMUniverse.shared().applicationDeprecateAt = applicationDeprecateAt

                val recoveryUrl = response?.allHeaders?.firstOrNull { it.name.toLowerCase(Locale.US) == "link" }?.value

                // The link header value is wrapped in angle brackets
                if (recoveryUrl != null && TextUtils.getTrimmedLength(recoveryUrl) > 2) {
                    OMUniverse.shared().applicationRecoveryUrl = recoveryUrl.substring(1, TextUtils.getTrimmedLength(recoveryUrl) - 1)
                }
            }
        }

        // A null response gives code 0, which falls outside 200–399 and so ends as an error.
        val code = response?.statusCode ?: 0

        return if (200 > code || 399 < code) {
            Response.error(VolleyError(response))
        } else {
            Response.success(response?.data, HttpHeaderParser.parseCacheHeaders(response))
        }
    }

    override fun deliverResponse(response: ByteArray?) {
        // With no listener, the parsed bytes are dropped.
        listener?.let { it.onResponse(response) }
    }

}

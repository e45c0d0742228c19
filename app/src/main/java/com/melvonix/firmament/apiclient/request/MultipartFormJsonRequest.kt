/*
 * Sends a MultipartFormData body through the JSON request base class, which receives a null body.
 * The headers, body content type and body are then overridden to use one boundary per request.
 */
package com.melvonix.firmament.apiclient.request

import com.android.volley.AuthFailureError
import com.android.volley.Response
import org.json.JSONObject
import java.util.UUID

@Suppress("MemberVisibilityCanBePrivate", "unused")
class MultipartFormJsonRequest(
    method: RequestMethod,
    url: String,
    formData: MultipartFormData,
    headers: Map<String, String> = emptyMap(),
    listener: Response.Listener<JSONObject>? = null,
    errorListener: Response.ErrorListener? = null
) : JsonApiRequest(method, url, null, headers, listener, errorListener) {

    private var multipartFormData = formData
    /**
     * Takes the first 16 characters of a random UUID string, two of them hyphens. The boundary is
     * fixed for the request, so the headers and the body use the same value.
     */
    private val partBoundary = UUID.randomUUID().toString().substring(0, 16)

    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> = super.getHeaders().apply {
        put("Content-Type", "multipart/form-data; charset=utf-8; boundary=$partBoundary")
    }

    override fun getBodyContentType(): String = "multipart/form-data; boundary=\"$partBoundary\""

    /**
     * Re-encodes the parts on each call.
     */
    override fun getBody(): ByteArray = multipartFormData.getEncodedParts(partBoundary)
}

/*
 * Wraps a Volley failure as an exception carrying JsonApiError entries. Connection failures get
 * one fixed entry. Other failures have their response body parsed as a JSONAPI "errors" object or
 * array. Message and localized message prefer the first entry and fall back to the Volley error's
 * own text.
 */
package com.melvonix.firmament.apiclient

import android.util.Log
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.VolleyError
import org.json.JSONArray
import org.json.JSONObject

/**
 * The base message falls back to the Volley error's toString when it has no localized message.
 */
open class OMApiError (volleyError: VolleyError): Exception(volleyError.localizedMessage ?: volleyError.toString()) {
    /**
     * Filled once during init. The first entry decides the message.
     */
    var jsonApiErrors = mutableListOf<JsonApiError>()

    init {
        // NoConnectionError must be tested before NetworkError because Volley's NoConnectionError
        // extends NetworkError, so the generic branch would otherwise catch it.
        when (volleyError) {
            is NoConnectionError -> {
                // Status is 0 when no response arrived.
                jsonApiErrors.add(JsonApiError(
                    status = volleyError.networkResponse?.statusCode ?: 0,
                    title = "No Internet Connection",
                    detail = "Your device is not connected to the Internet."
                ))
            }
            is NetworkError -> {
                jsonApiErrors.add(JsonApiError(
                    status = volleyError.networkResponse?.statusCode ?: 0,
                    title = "Network Error",
                    detail = "Please check your network connection."
                ))
            }
            else -> {
                // Any parse failure is logged and leaves the list empty, so the message falls back
                // to the Volley text.
                try {
                    // Plain let runs even when the response or its data is null. The empty string
                    // then fails JSONObject parsing and lands in the catch.
                    volleyError.networkResponse?.data.let { data ->
                        val errorData = if (data != null) String(data, Charsets.UTF_8) else ""
                        val errorsJsonObject = JSONObject(errorData)
                        // A missing "errors" key adds nothing, and so does a value that is neither
                        // object nor array.
                        errorsJsonObject.`opt`("errors")?.let { errors ->
                            when (errors) {
                                is JSONObject -> {
                                    jsonApiErrors.add(JsonApiError(errors))
                                }
                                is JSONArray -> {
                                    // Entries are collected first. One entry without a title
                                    // throws before addAll, which drops the whole array.
                                    val parsedErrors = mutableListOf<JsonApiError>()
                                    for (index in 0 until errors.length()) {
                                        val item = errors.opt(index)
                                        // Non-object array elements are skipped.
                                        if (item is JSONObject) {
                                            parsedErrors.add(JsonApiError(item))
                                        }
                                    }
                                    jsonApiErrors.addAll(parsedErrors)
                                }
                            }
                        }
                    }
                }
                catch (e: Exception) {
                    Log.e("OMApiError", "Failed to get JsonApiError from VolleyError: ${e.localizedMessage}")
                }
            }
        }
    }


    /**
     * For example, a body {"errors":[{"status":403,"title":"Forbidden","detail":"No access"}]}
     * gives the message "No access".
     */
    override val message: String?
        get() = jsonApiErrors.firstOrNull()?.message ?: super.message

    override fun getLocalizedMessage(): String =
        jsonApiErrors.firstOrNull()?.localizedMessage ?: super.getLocalizedMessage()
}

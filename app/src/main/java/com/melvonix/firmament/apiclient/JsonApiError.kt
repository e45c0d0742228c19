/*
 * Holds one JSONAPI error entry whose message is the detail when present, otherwise the title. The
 * JSON constructor throws when "title" is missing.
 */
package com.melvonix.firmament.apiclient

import com.melvonix.firmament.json.optStringOrNull
import org.json.JSONObject

data class JsonApiError(val status: Int, val title: String, val detail: String? = null, var source: JsonApiError.Source? = null
) : Exception(detail ?: title) {

    /**
     * source of the error, holding its pointer
     */
    data class Source(val pointer: String?)


    override val message: String?
        get() = detail ?: super.message

    override fun getLocalizedMessage(): String = detail ?: super.getLocalizedMessage()

    // populate fields from errorJson object
    constructor(errorJson: JSONObject):this(
        status = errorJson.optInt("status"),
        title = errorJson.getString("title"),
        detail = errorJson.optStringOrNull("detail")
    ) {
        // Source stays null without a "source" object, but any source object yields a Source, even
        // without "pointer".
        source = errorJson.optJSONObject("source")?.optString("pointer")?.let { Source(it) }
    }
}

package com.melvonix.firmament.apiclient

import android.net.Uri

/**
 * path and query items of a request, relative to a base URL
 */
data class ClientPath(val path: String, val queryItems: Array<UrlQueryItem> = arrayOf()) {
    /**
     * return HTTP URL constructed from baseUrl + path and the query items
     */
    fun absoluteUrl(baseUrl: String): String {
        // build URL for request
        val baseEndpoint = Uri.parse(baseUrl)
        // appendEncodedPath adds path unescaped, so its slashes split segments and reserved
        // characters must already be encoded.
        val builder = baseEndpoint.buildUpon().appendEncodedPath(path)

        for (item in queryItems) {
            // Names and values are percent-encoded here, and a repeated name gives a repeated
            // parameter.
            builder.appendQueryParameter(item.name, item.value)
        }

        return builder.build().toString()
    }
}

/*
 * Holds one URL query name with an optional, nullable value.
 */
package com.melvonix.firmament.apiclient

data class UrlQueryItem(
        val name: String,
        val value: String?
)

/*
 * Supplies, for each OMUniverse environment, a base URL and an API client; host() is derived from
 * the base URL.
 */
package com.melvonix.firmament.universe

import com.melvonix.firmament.apiclient.OMApiClientProtocol
import java.net.URI

interface OMUniverseDelegate {
    fun baseUrlForEnvironment(environment: OMUniverse.Environment): String
    fun host(environment: OMUniverse.Environment): String {
        // Takes the host part of the parsed base URL, so a malformed URL makes URI.create throw.
        return URI.create(baseUrlForEnvironment(environment)).host
    }
    fun apiClientForEnvironment(environment: OMUniverse.Environment): OMApiClientProtocol
}

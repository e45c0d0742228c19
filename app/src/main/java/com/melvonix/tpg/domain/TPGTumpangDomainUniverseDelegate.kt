/*
 * Tells the shared OMUniverse which gateway URL, socket host and API client to use for each
 * environment, and which payment merchant values apply. Setting the system property
 * tpg.gateway.url overrides the base URL and the host in every environment. Since the REST clients
 * get their URL from baseUrlForEnvironment, the override reaches them as well. Development and
 * staging use the same gateway address.
 */
package com.melvonix.tpg.domain

import com.melvonix.firmament.apiclient.OMApiClientProtocol
import com.melvonix.firmament.apiclient.OMApiRestClient
import com.melvonix.firmament.apiclient.OMLocalFileApiClient
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.firmament.universe.OMUniverseDelegate
import java.net.URI

object TPGTumpangDomainUniverseDelegate : OMUniverseDelegate {
    private val developmentBaseUrl = "https://gateway.logistics.example/app-staging"
    private val stagingUrl = "https://gateway.logistics.example/app-staging"
    private val productionUrl = "https://gateway.logistics.example/app-production"

    /**
     * The environment is read on each access, so the production or sandbox value follows the
     * current environment.
     */
    val iPayMerchantCode: String
        get() = if (OMUniverse.shared().environment == OMUniverse.Environment.PRODUCTION) {
            "IPAY_MERCHANT_CODE_PRODUCTION"
        } else {
            "IPAY_MERCHANT_CODE_SANDBOX"
        }

    val iPayMerchantKey: String
        get() = if (OMUniverse.shared().environment == OMUniverse.Environment.PRODUCTION) {
            "IPAY_MERCHANT_KEY_PRODUCTION"
        } else {
            "IPAY_MERCHANT_KEY_SANDBOX"
        }

    override fun baseUrlForEnvironment(environment: OMUniverse.Environment): String {
        // TEST and any other unlisted environment fall to the development URL unless the property
        // is set.
        return System.getProperty("tpg.gateway.url") ?: when (environment) {
            OMUniverse.Environment.DEVELOPMENT   -> developmentBaseUrl
            OMUniverse.Environment.STAGING       -> stagingUrl
            OMUniverse.Environment.PRODUCTION    -> productionUrl
            else                                 -> developmentBaseUrl
        }
    }

    /** With the setting, the realtime socket goes to the setting's host and port too. */
    override fun host(environment: OMUniverse.Environment): String =
        System.getProperty("tpg.gateway.url")?.let { URI.create(it).authority } ?: super.host(environment)
    
    override fun apiClientForEnvironment(
        environment: OMUniverse.Environment): OMApiClientProtocol {
        // As an expression this when must cover every environment, so a new enum value needs its
        // own branch here. LOCAL_ONLY is the only branch that uses a local file client, not a REST
        // client.
        return when (environment) {
            OMUniverse.Environment.LOCAL_ONLY    -> {
                OMLocalFileApiClient()
            }
            
            OMUniverse.Environment.DEVELOPMENT   -> {
                OMApiRestClient.withBaseUrl(OMUniverse.shared().context, baseUrlForEnvironment(environment))
            }
            
            OMUniverse.Environment.TEST          -> {
                OMApiRestClient.withBaseUrl(OMUniverse.shared().context, baseUrlForEnvironment(environment))
            }
            
            OMUniverse.Environment.STAGING       -> {
                OMApiRestClient.withBaseUrl(OMUniverse.shared().context, baseUrlForEnvironment(environment))
            }
            
            OMUniverse.Environment.PRODUCTION    -> {
                OMApiRestClient.withBaseUrl(OMUniverse.shared().context, baseUrlForEnvironment(environment))
            }
        }
    }
}

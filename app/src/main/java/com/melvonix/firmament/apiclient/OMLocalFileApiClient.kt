/*
 * Implements the client protocol around an optional Bundle. Header building and JSONAPI response
 * parsing come from the protocol's default implementations. Request, upload and download calls are
 * overridden separately.
 */
package com.melvonix.firmament.apiclient

import android.os.Bundle
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.universe.DeserializationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * client meant to read data from local JSON resources; its requests are not implemented yet
 */
class OMLocalFileApiClient(val currentBundle: Bundle? = null): OMApiClientProtocol {
    /**
     * The interface default returns an empty map, so requests built from this client carry no
     * extra headers.
     */
    override fun headers(): Map<String, String> {
        return super.headers()
    }

    /**
     * Uses the shared parsing. It flattens included and data resources, caches each one with a
     * UUID id in the shared universe, and drops items that fail to deserialize after logging them.
     */
    @Throws(DeserializationException::class)
    override fun <T: OMObject> objectsFromResponse(objectType: Class<T>, response: JSONObject): List<T> {
        return super.objectsFromResponse(objectType, response)
    }

    override fun send(
        method: RequestMethod,
        path: ClientPath,
        body: JSONObject?,
        completion: ((JSONObject?, OMApiError?) -> Unit)?
    ) {
        TODO("Get JSON from local JSON resource")
    }

    override fun send(
        method: RequestMethod,
        path: ClientPath,
        list: JSONArray?,
        completion: ((JSONObject?, OMApiError?) -> Unit)?
    ) {
        TODO("Get JSON from local JSON resource")
    }

    override fun upload(
        method: RequestMethod,
        path: ClientPath,
        file: OMFile,
        uploadProgress: ((Int, Int) -> Unit)?,
        completion: ((JSONObject?, OMApiError?) -> Unit)?
    ) {
        TODO("not implemented")
    }

    override fun download(
        method: RequestMethod,
        file: OMFile,
        completion: ((ByteArray?, OMApiError?) -> Unit)?
    ) {
        TODO("not implemented")
    }
}

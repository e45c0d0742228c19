package com.melvonix.firmament.apiclient

import android.util.Log
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.serialization.uuidOrNull
import com.melvonix.firmament.universe.DeserializationException
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * interface to a server session
 */
interface OMApiClientProtocol {
    /**
     * send request with a JSON object body
     *
     * @param method HTTP method to call
     * @param path mandatory program-specific path to the resource, include query items
     * @param body JSON body
     * @param completion anonymous function to call with the JSON response and optional error
     */
    fun send(method: RequestMethod,
             path: ClientPath,
             body: JSONObject? = null,
             completion: ((JSONObject?, OMApiError?) -> Unit)? = null)

    /**
     * send request with a JSON array body
     *
     * @param method HTTP method to call
     * @param path mandatory program-specific path to the resource, include query items
     * @param list JSON array body
     * @param completion anonymous function to call with the JSON response and optional error
     */
    fun send(method: RequestMethod,
             path: ClientPath,
             list: JSONArray?,
             completion: ((JSONObject?, OMApiError?) -> Unit)? = null)

    /**
     * return map of HTTP header key/value pairs for an HTTP request
     */
    fun headers(): Map<String, String> = emptyMap()

    /**
     * upload a file
     */
    fun upload(method: RequestMethod, path: ClientPath, file: OMFile, uploadProgress: ((Int, Int) -> Unit)?, completion: ((JSONObject?, OMApiError?) -> Unit)?)

    /**
     * download a file
     */
    fun download(method: RequestMethod, file: OMFile, completion: ((ByteArray?, OMApiError?) -> Unit)?)

    /**
     * use passed JSONAPI JSON response to parse objects
     */
    @Throws(DeserializationException::class)
    fun <T: OMObject> objectsFromResponse(objectType: Class<T>, response: JSONObject): List<T> {
        // a missing included array counts as empty
        val included = response.optJSONArray("included") ?: JSONArray()

        // remap included objects
        val includedObjects = mutableListOf<JSONObject>()
        // Non-object entries in included are skipped rather than failing the response.
        for (index in 0 until included.length()) {
            val item = included.opt(index)
            if (item is JSONObject) {
                includedObjects.add(this.flattenJson(item))
            }
        }
        // All included objects are cached before any data item is parsed.
        includedObjects.forEach {
            // cache included objects by their id
            it.optString("id").uuidOrNull?.let { includedUniqueId ->
                OMUniverse.shared().cacheRaw(includedUniqueId, it)
            }
        }

        // data may be an array or one object; e.g. {"data": {"id": ...}} is wrapped into a
        // one-element array so both shapes share the loop below.
        val dataArray = response.optJSONArray("data") ?: JSONArray()
        // An empty data array also reaches here; optJSONObject then returns null and the result is
        // an empty list.
        if (dataArray.length() == 0) {
            // might be object
            val dataObj = response.optJSONObject("data")
            if (dataObj != null) {
                dataArray.put(dataObj)
            }
        }

        // parse data portion into json item array
        val dataObjects = mutableListOf<JSONObject>()
        for (index in 0 until dataArray.length()) {
            val item = dataArray.opt(index)
            if (item is JSONObject) {
                dataObjects.add(this.flattenJson(item))
            }
        }

        // Each data object is cached under its UUID before parsing, so the raw form stays cached
        // even when parsing fails.
        return dataObjects.mapNotNull {
            it.getString("id")?.uuidOrNull?.let { uid ->
                OMUniverse.shared().cacheRaw(uid, it)
            }

            // Items that fail deserialization are logged and dropped, so the returned list can be
            // shorter than data.
            try {
                // pass JSON fragment to parse for given object type
                OMObject.parse(it, objectType)
            } catch (e: DeserializationException) {
                Log.e("OMAPIClientProtocol", e.localizedMessage)
                null
            }
        }
    }
}

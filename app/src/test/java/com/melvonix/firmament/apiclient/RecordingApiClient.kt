/*
 * Serves as an in-memory API client for tests. Every send and upload goes through answer, which
 * appends a Sent record and calls the completion at once, on the calling thread, with whatever
 * reply returns. install makes a recorder the universe's client through OMUniverse.begin.
 * resource, ref and document build JSON:API input; resource always sets createdAt and permissions,
 * and the given attributes replace them.
 */
package com.melvonix.firmament.apiclient

import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.firmament.json.getJsonApiDocument
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.firmament.universe.OMUniverseDelegate
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/**
 * Tests' API client: records each request as OMApiRestClient would put it on the wire (method, path,
 * JSON:API document) and answers it from [reply], without a network.
 */
class RecordingApiClient : OMApiClientProtocol {
    /**
     * document is the body after getJsonApiDocument, or null when no body was given.
     */
    data class Sent(val method: RequestMethod, val path: ClientPath, val document: JSONObject?) {
        /**
         * The !! throws for records without a document, such as uploads.
         */
        val attributes: JSONObject get() = document!!.getJSONObject("data").getJSONObject("attributes")
    }

    val sent = mutableListOf<Sent>()
    /**
     * By default every request succeeds with a document whose data is an empty object. Tests
     * reassign reply to script answers.
     */
    var reply: (Sent) -> Pair<JSONObject?, OMApiError?> = { JSONObject().put("data", JSONObject()) to null }

    override fun send(method: RequestMethod, path: ClientPath, body: JSONObject?, completion: ((JSONObject?, OMApiError?) -> Unit)?) =
        answer(Sent(method, path, body?.getJsonApiDocument()), completion)

    override fun send(method: RequestMethod, path: ClientPath, list: JSONArray?, completion: ((JSONObject?, OMApiError?) -> Unit)?) =
        answer(Sent(method, path, list?.getJsonApiDocument()), completion)

    private fun answer(request: Sent, completion: ((JSONObject?, OMApiError?) -> Unit)?) {
        // The request is recorded before reply runs, so reply and the completion both see it in
        // sent.
        sent += request
        val (json, error) = reply(request)
        completion?.invoke(json, error)
    }

    /**
     * Only the method and path are recorded. The file's content is not.
     */
    override fun upload(method: RequestMethod, path: ClientPath, file: OMFile, uploadProgress: ((Int, Int) -> Unit)?, completion: ((JSONObject?, OMApiError?) -> Unit)?) =
        answer(Sent(method, path, null), completion)

    /**
     * Downloads are not recorded and complete with no bytes and no error.
     */
    override fun download(method: RequestMethod, file: OMFile, completion: ((ByteArray?, OMApiError?) -> Unit)?) {
        completion?.invoke(null, null)
    }

    companion object {
        /** Makes a new recorder the universe's API client through OMUniverse.begin, the way DriverApplication starts it. */
        fun install(): RecordingApiClient = RecordingApiClient().also { client ->
            OMUniverse.begin(RuntimeEnvironment.getApplication(), OMUniverse.shared().applicationKey, OMUniverse.Environment.STAGING,
                delegate = object : OMUniverseDelegate {
                    override fun baseUrlForEnvironment(environment: OMUniverse.Environment) = "https://gateway.test/app-staging"
                    // Returned for every environment, so every client the universe obtains from
                    // the delegate is this recorder.
                    override fun apiClientForEnvironment(environment: OMUniverse.Environment) = client
                })
        }

        /** A JSON:API resource object as the gateway sends it. */
        fun resource(type: String, id: Any, attributes: Map<String, Any?> = emptyMap(), relationships: Map<String, Any?> = emptyMap()): JSONObject =
            JSONObject().put("type", type).put("id", id.toString())
                .put("attributes", JSONObject(mapOf("createdAt" to "2025-03-01T01:00:00.000Z", "permissions" to 755) + attributes))
                .put("relationships", JSONObject().also { rel -> relationships.forEach { (k, v) -> rel.put(k, JSONObject().put("data", v ?: JSONObject.NULL)) } })

        /** A relationship's resource identifier. */
        fun ref(type: String, id: Any): JSONObject = JSONObject().put("type", type).put("id", id.toString())

        /**
         * data may be one resource or an array. included is always present, and it is empty when
         * no extras are given.
         */
        fun document(data: Any, vararg included: JSONObject): JSONObject =
            JSONObject().put("data", data).put("included", JSONArray(included.toList()))
    }
}

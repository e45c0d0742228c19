/*
 * Sends a command as a POST against one receiver object and reports the outcome through an
 * optional completion. The receiver comes from an object checked for execute permission, from a
 * reference, or from JSON. Execute resolves the receiver, builds the path and passes the flattened
 * response data on.
 */
package com.melvonix.firmament.command

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.flattenJson
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.permissions.permissions
import com.melvonix.firmament.serialization.uuidOrNull
import com.melvonix.firmament.universe.DeserializationException
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONException
import org.json.JSONObject

open class  OMCommand<ReceiverType : OMObject> : OMCommandProtocol, OMObject {
    override val commandName = "perform"

    /**
     * Every constructor but the completion-only one sets this; execute reads it, so for that
     * constructor it must be assigned before execute runs.
     */
    lateinit var receiver: OMReference<ReceiverType>
    var completion: ((ReceiverType?, JSONObject?, Exception?) -> Unit)? = null
    /**
     * Only the JSON constructor fills this, from the "output" key, and opt leaves it null when
     * that key is absent.
     */
    var output: Any? = null
        private set

    constructor(receiver: ReceiverType, completion: ((ReceiverType, JSONObject?, Exception?) -> Unit)? = null) : super() {
        // Objects whose permissions deny execution are rejected before any field is set.
        if (receiver.permissions().canExecute) {
            this.receiver = OMReference(receiver)
        } else {
            throw Permissions.ExecuteException
        }
        // A subclass may declare its completion with a non-null receiver; it still gets null when
        // the receiver can't be resolved.
        this.completion = completion as ((ReceiverType?, JSONObject?, Exception?) -> Unit)?
    }

    constructor(receiver: OMReference<ReceiverType>, completion: ((ReceiverType, JSONObject?, Exception?) -> Unit)? = null) : super () {
        this.receiver = receiver
        this.completion = completion as ((ReceiverType?, JSONObject?, Exception?) -> Unit)?
    }

    constructor(completion: ((ReceiverType?, JSONObject?, Exception?) -> Unit)? = null) : super() {
        this.completion = completion
    }

    @Throws(JSONException::class)
    constructor(jsonObject: JSONObject, receiverType: Class<ReceiverType>) : super(jsonObject) {
        // getString throws JSONException when the key is missing; when uuidOrNull gives null, the
        // run branch raises DeserializationException.
        jsonObject.getString("receiverUuid").uuidOrNull?.let {
            this.receiver = OMReference(it, receiverType)
            this.output = jsonObject.opt("output")
        } ?: run {
            throw DeserializationException("Command receiverUuid is required")
        }
    }

    data class RequiredParameterException(val parameterName: String) : Exception("Command has unmet required parameter: $parameterName")

    override fun execute() {
        val actualObject = this.receiver.actualObject

        /**
         * An unresolvable receiver sends no request, and the completion gets null with an error.
         */
        if (actualObject == null) {
            this.completion?.invoke(actualObject, null, Exception("Unsupported"))
            return
        }

        val commandName = this.commandName
        /**
         * With a receiver path of users, an id of 42 and perform as the command name, the path is
         * users/42/perform.
         */
        val path = ClientPath("${this.receiver.path}/${actualObject.id}/${commandName}")

        /**
         * With no apiClient, no request is sent and the completion is never called.
         */
        OMUniverse.shared().apiClient?.send(RequestMethod.POST, path, this.toJson()) {
                responseObject, error ->

            this.completion?.let { completion ->
                val objectJson = run {
                    // A null response gives null object JSON, and a response without a data key is
                    // flattened as an empty object.
                    responseObject?.let { _ ->
                        OMUniverse.shared().apiClient?.let { apiClient ->
                            val data = if (responseObject.has("data")) {
                                responseObject.optJSONObject("data")
                            } else {
                                JSONObject()
                            }
                            return@let apiClient.flattenJson(data)
                        }
                    }
                }
                completion(actualObject, objectJson, error)
            }
        }
    }
}

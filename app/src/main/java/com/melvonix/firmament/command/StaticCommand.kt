/*
 * Sends a command aimed at a whole object type rather than one instance. It finds the type's
 * companion object by reflection and builds a POST path from the companion's path and the command
 * name. It posts the command's JSON and hands the flattened "data" object of the reply to the
 * caller. The base command gets a null receiver, so results arrive only through
 * staticCommandCompletion.
 */
package com.melvonix.firmament.command

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.flattenJson
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject

open class StaticCommand<ReceiverType: OMObject>(private val `class`: Class<ReceiverType>, private var staticCommandCompletion: ((JSONObject?, Exception?) -> Unit)?): OMCommand<ReceiverType>(null) {
    override fun execute() {
        val commandName = commandName
        // The receiver type's companion object supplies the base path for the command
        val companion = `class`.getDeclaredField("Companion").get(null)
        // The receiver type must declare a companion implementing UniverseSyncSupporting;
        // otherwise the field lookup or this cast throws before any request is made.
        companion as OMObjectProtocol.UniverseSyncSupporting
        val path = companion.path + "/" + commandName
        val clientPath = ClientPath(path)
        OMUniverse.shared().apiClient?.send(RequestMethod.POST, path = clientPath, body = toJson()) { json, err ->
            if (json != null) {
                // A reply without a "data" key is flattened from an empty JSONObject, so the
                // caller still gets an object and not null.
                staticCommandCompletion?.invoke(OMUniverse.shared().apiClient?.flattenJson(if (json.has("data")) json.optJSONObject("data") else JSONObject()), err)
            }
            else {
                staticCommandCompletion?.invoke(null, err)
            }
        }
    }
}

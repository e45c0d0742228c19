/*
 * Requires an id, a type name and a JSON form; the nested interface supplies sync paths.
 */
package com.melvonix.firmament.objectmodel

import java.util.UUID
import org.json.JSONObject

interface OMObjectProtocol {

    var id: UUID
    var objectType: String

    fun toJson(): JSONObject

    interface UniverseSyncSupporting {
        val path: String
    }

}

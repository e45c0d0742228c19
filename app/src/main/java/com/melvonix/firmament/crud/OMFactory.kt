/*
 * Models a factory record from JSON that names the object type it creates and the permissions and
 * owner or group UUIDs given to new instances. Its companion supplies the "om_factories" path used
 * for reflective endpoint lookup.
 */
package com.melvonix.firmament.crud

import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.serialization.uuidOrNull
import org.json.JSONObject
import java.util.UUID

internal class OMFactory(json: JSONObject): OMObject(json) {
    val factoryType: String
    val instancePermissions: Int
    val instanceOwnerUuid: UUID?
    val instanceGroupUuid: UUID?

    override fun toJson(): JSONObject {
        val result = super.toJson().put("factoryType", factoryType)
        result.put("instancePermissions", instancePermissions)
        // Null UUIDs are written as JSONObject.NULL, so the keys are always present in the output.
        result.put("instanceOwnerUuid", instanceOwnerUuid?.toString() ?: JSONObject.NULL)
        result.put("instanceGroupUuid", instanceGroupUuid?.toString() ?: JSONObject.NULL)
        return result
    }

    init {
        // factoryType is required: getString throws if it is missing, while the other fields fall
        // back to 0 or null.
        factoryType = json.getString("factoryType")
        instancePermissions = json.optInt("instancePermissions", 0)
        instanceOwnerUuid = json.optStringOrNull("instanceOwnerUuid")?.uuidOrNull
        instanceGroupUuid = json.optStringOrNull("instanceGroupUuid")?.uuidOrNull
    }

    companion object: OMObjectProtocol.UniverseSyncSupporting {
        override val path: String
            get() {return "om_factories"}
    }
}

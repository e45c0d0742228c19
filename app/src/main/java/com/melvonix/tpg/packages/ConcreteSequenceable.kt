/*
 * Adds an optional integer sequence to an OMObject. The value is read from and written to the
 * "sequence" JSON key, and the object syncs under the "sequenceables" path.
 */
package com.melvonix.tpg.packages

import com.melvonix.firmament.json.optIntOrNull
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.serialization.putNullable

import org.json.JSONObject

class ConcreteSequenceable: OMObject, Sequenceable {

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String
            get() = "sequenceables"
    }

    override var sequence: Int? = null


    constructor(sequence: Int? = null): super() {
        this.sequence = sequence
    }

    constructor(json: JSONObject): super(json) {
        // The sequence stays null whenever optIntOrNull returns no value for the key.
        sequence = json.optIntOrNull("sequence")
    }

    override fun toJson(): JSONObject {
        return super.toJson()
            .putNullable("sequence", sequence)
    }
}

/*
 * Carries the list-section references of a syncable discoverable object and serializes them. The
 * JSON constructor turns each object entry of "listSections" into a DcvListSection reference by id
 * and reads the count separately. toJson writes both keys back after the base fields.
 */
package com.melvonix.tpg.packages.discovery

import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import org.json.JSONArray
import org.json.JSONObject

class ConcreteDiscoverable : OMObject, Discoverable {

    //region Class

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String get() {
            return "discoverables"
        }
    }

    //endregion

    //region Initialisation

    constructor() : super() {
    }

    constructor(json: JSONObject) : super(json) {
        val listSectionsJson = json.optJSONArray("listSections")
        listSections = if (listSectionsJson != null) {
            val sections = ArrayList<OMReference<DcvListSection>>()
            for (i in 0 until listSectionsJson.length()) {
                // Non-object entries are skipped, while an object that lacks a valid "id" throws.
                val section = listSectionsJson.opt(i) as? JSONObject ?: continue

                val id = section.getString("id").uuidOrThrow
                val reference = OMReference(id, DcvListSection::class.java)
                sections.add(reference)
            }
            sections
        } else {
            ArrayList<OMReference<DcvListSection>>()
        }

        // Defaults to 0 when absent and is never derived from listSections, so the two values can
        // disagree.
        listSectionCount = json.optInt("listSectionCount", 0)
    }

    //endregion

    //region Accessors & Mutators

    override var listSections: List<OMReference<DcvListSection>> = mutableListOf()

    override var listSectionCount: Int = 0

    //endregion

    //region Data Transfer

    override fun toJson(): JSONObject {
        val listSectionsJson = JSONArray()
        for (section in listSections) {
            // Only the "id" of each written entry is read back by the JSON constructor.
            listSectionsJson.put(section.toJson())
        }

        return super.toJson()
            .put("listSections", listSectionsJson)
            .put("listSectionCount", listSectionCount)
    }

    //endregion
}

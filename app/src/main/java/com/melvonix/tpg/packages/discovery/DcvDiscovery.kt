/*
 * Models a publishable discovery list: an ordered list of DcvListSection references, a section
 * count and an optional publish window. Reading and writing JSON mirror each other under the keys
 * "sections", "sectionsCount", "publishAt" and "unpublishAt", with dates carried as ISO 8601
 * strings.
 */
package com.melvonix.tpg.packages.discovery

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.dateFromIso8601FormatOrNull
import com.melvonix.firmament.serialization.iso8601Format
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.firmament.serialization.putNullable
import com.melvonix.tpg.packages.Publishable
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

/**
 * Publishable discovery list.
 */
class DcvDiscovery : DomainObject, Publishable {

    //region Class

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String get() {
            return "dcv_discoveries"
        }
    }

    //endregion

    //region Initialisation

    constructor() : super() {
    }

    constructor(json: JSONObject) : super(json) {
        val sectionsJson = json.optJSONArray("sections")
        sections = if (sectionsJson != null) {
            val sections = ArrayList<OMReference<DcvListSection>>()
            for (i in 0 until sectionsJson.length()) {
                // Non-object entries are dropped and the remaining entries keep their order. An
                // object without a valid "id" aborts construction with an exception.
                val section = sectionsJson.opt(i) as? JSONObject ?: continue

                val id = section.getString("id").uuidOrThrow
                val reference = OMReference(id, DcvListSection::class.java)
                sections.add(reference)
            }
            sections
        } else {
            ArrayList<OMReference<DcvListSection>>()
        }

        // Taken as stored with 0 as the default; it is not recomputed from sections here or in
        // toJson.
        sectionsCount = json.optInt("sectionsCount", 0)

        val publishAtString = json.optStringOrNull("publishAt")
        publishAt = if (publishAtString != null) {
            publishAtString.dateFromIso8601FormatOrNull
        } else {
            null
        }
        val unpublishAtString = json.optStringOrNull("unpublishAt")
        // The two bounds are read independently and not checked for order, so unpublishAt may come
        // before publishAt.
        unpublishAt = if (unpublishAtString != null) {
            unpublishAtString.dateFromIso8601FormatOrNull
        } else {
            null
        }
    }

    //endregion

    //region Accessors & Mutators

    var sections: List<OMReference<DcvListSection>> = mutableListOf()

    var sectionsCount: Int = 0

    override var publishAt: Date? = null

    override var unpublishAt: Date? = null

    //endregion

    //region Data Transfer

    override fun toJson(): JSONObject {
        val sectionsJson = JSONArray()
        for (section in sections) {
            sectionsJson.put(section.toJson())
        }
        return super.toJson()
            .put("sections", sectionsJson)
            .put("sectionsCount", sectionsCount)
            .putNullable("publishAt", publishAt?.let { it.iso8601Format })
            .putNullable("unpublishAt", unpublishAt?.let { it.iso8601Format })
    }

    //endregion
}

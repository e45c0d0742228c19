/*
 * Holds optional publish and unpublish times for a domain object. Both times are written as ISO
 * 8601 strings next to the base object's JSON, and they are parsed back from those strings.
 */
package com.melvonix.tpg.packages

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.serialization.dateFromIso8601FormatOrNull
import com.melvonix.firmament.serialization.iso8601Format
import com.melvonix.firmament.serialization.putNullable

import java.util.Date

import org.json.JSONObject

class ConcretePublishable: DomainObject, Publishable {

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String
            get() = "publishables"
    }


    override var publishAt: Date? = null
    override var unpublishAt: Date? = null


    constructor(
        publishAt: Date? = null,
        unpublishAt: Date? = null
    ) : super() {
        this.publishAt = publishAt
        this.unpublishAt = unpublishAt
    }


    constructor(json: JSONObject): super(json) {
        // A missing key and a string that cannot be parsed both leave the date null, so bad dates
        // are dropped without an error.
        publishAt = json.optStringOrNull("publishAt")?.let { it.dateFromIso8601FormatOrNull }
        unpublishAt = json.optStringOrNull("unpublishAt")?.let { it.dateFromIso8601FormatOrNull }
    }

    override fun toJson(): JSONObject {
        return super.toJson()
            .putNullable("publishAt", publishAt?.let{ it.iso8601Format})
            .putNullable("unpublishAt", unpublishAt?.let{ it.iso8601Format})
    }
}

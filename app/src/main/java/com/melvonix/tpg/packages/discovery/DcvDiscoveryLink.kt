/*
 * Models a discovery link that holds a link kind, an optional URL, appearance data (colors and
 * icon and background image references) and references to list sections, and converts it to and
 * from JSON. The JSON constructor reads the keys that toJson writes, so a written object can be
 * read back. The companion supplies the storage path for sync.
 */
package com.melvonix.tpg.packages.discovery

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.firmament.serialization.putNullable
import com.melvonix.tpg.packages.Appearance
import com.melvonix.tpg.packages.colorFromJson
import com.melvonix.tpg.packages.genimage.GenImage
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

class DcvDiscoveryLink : DomainObject, Appearance, Discoverable {
    enum class LinkType {
        INTERNAL,
        EXTERNAL
    }

    /**
     * New links default to INTERNAL, both here and in the plain constructor.
     */
    var linkType: LinkType = LinkType.INTERNAL
    var linkUrl: String? = null

    override var foregroundColor: Int? = null
    override var backgroundColor: Int? = null
    override var icon: OMReference<GenImage>? = null
    override var backgroundPhoto: OMReference<GenImage>? = null
    override var listSections: List<OMReference<DcvListSection>> = mutableListOf()
    /**
     * Kept apart from listSections: neither constructor derives it from that list's size, so the
     * two can disagree.
     */
    override var listSectionCount: Int = 0

    /**
     * Sets only the link fields; colors, media and sections keep their defaults.
     */
    constructor(
        linkType: LinkType = LinkType.INTERNAL,
        linkUrl: String? = null
    ) {
        this.linkType = linkType
        this.linkUrl = linkUrl
    }

    @Throws(JSONException::class)
    internal constructor(json: JSONObject) : super(json) {
        // A missing key throws JSONException. A name that doesn't exactly match a constant, such
        // as "internal", throws IllegalArgumentException from valueOf.
        this.linkType = LinkType.valueOf(json.getString("linkType"))
        linkUrl = json.optStringOrNull("linkUrl")
        // Colors are read as strings such as "#RRGGBB", or as the number toJson writes. An unknown
        // format makes parseColor throw IllegalArgumentException, unlike the media ids below,
        // which fall back to null.
        foregroundColor = colorFromJson(json, "foregroundColor")
        backgroundColor = colorFromJson(json, "backgroundColor")

        // Media reference ids that can't be parsed are read as null instead of throwing.
        icon = json.optJSONObject("icon")?.let {
            it.optStringOrNull("id")?.let {
                try {
                    val id = UUID.fromString(it)
                    return@let OMReference(id, GenImage::class.java)
                } catch (e: IllegalArgumentException) {
                    return@let null
                }
            }
        }

        backgroundPhoto = json.optJSONObject("backgroundPhoto")?.let {
            it.optStringOrNull("id")?.let {
                try {
                    val id = UUID.fromString(it)
                    return@let OMReference(id, GenImage::class.java)
                } catch (e: IllegalArgumentException) {
                    return@let null
                }
            }
        }

        // Entries that are not JSON objects are skipped. An object without an "id" throws
        // JSONException from getString, so one bad section fails the whole read. A missing array
        // gives an empty list.
        listSections = json.optJSONArray("listSections")?.let {
            val result = mutableListOf<OMReference<DcvListSection>>()

            for (i in 0 until it.length()) {
                val currentItem = it.opt(i)
                if (currentItem is JSONObject) {
                    val id = currentItem.getString("id").uuidOrThrow
                    result += OMReference(id, DcvListSection::class.java)
                }
            }

            return@let result.toTypedArray().toMutableList()
        } ?: mutableListOf()

        // A missing count reads as 0, whatever listSections holds.
        listSectionCount = json.optInt("listSectionCount", 0)
    }

    /**
     * Null fields are passed to putNullable. The sections array is written even when empty.
     */
    override fun toJson(): JSONObject = super.toJson()
        .put("linkType", linkType.name)
        .putNullable("linkUrl", linkUrl)
        .putNullable("foregroundColor", foregroundColor)
        .putNullable("backgroundColor", backgroundColor)
        .putNullable("icon", icon?.toJson())
        .putNullable("backgroundPhoto", backgroundPhoto?.toJson())
        .put(
            "listSections",
            JSONArray().apply {
                listSections.forEach { put(it.toJson()) }
            }
        )
        .put(
            "listSectionCount",
            listSectionCount
        )

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path = "dcv_discovery_links"
    }
}

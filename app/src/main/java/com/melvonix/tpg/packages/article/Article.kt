/*
 * Maps an article record between JSON and typed fields. The init block turns nested objects that
 * carry an "id" into typed OMReference values and turns ISO 8601 strings into Dates. toJson writes
 * the same fields on top of the superclass output. The companion supplies the "articles" path. The
 * ArticleKt extension resolves the segments references into content objects.
 */
package com.melvonix.tpg.packages.article

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.identity.OMProfile
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.dateFromIso8601FormatOrNull
import com.melvonix.firmament.serialization.iso8601Format
import com.melvonix.firmament.serialization.uuidOrThrow
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

open class Article(json: JSONObject) : DomainObject(json) {

    companion object: OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "articles"
    }

    var articleType: String? = null
    var summary: String? = null
    var publishAt: Date? = null
    var unpublishAt: Date? = null
    var author: OMReference<OMProfile>? = null
    var coverImage: OMReference<ArticleImage>? = null
    /**
     * Read on its own from "segmentsCount", so it need not equal segments.size.
     */
    var segmentsCount: Int = 0
    var segments: MutableList<OMReference<ArticleContent>>? = mutableListOf()

    init {
        this.articleType = json.optStringOrNull("articleType")
        this.summary = json.optStringOrNull("summary")
        // A missing key leaves the date null; otherwise the string is parsed with
        // dateFromIso8601FormatOrNull.
        this.publishAt = json.optStringOrNull("publishAt")?.let{ it.dateFromIso8601FormatOrNull }
        this.unpublishAt = json.optStringOrNull("unpublishAt")?.let{ it.dateFromIso8601FormatOrNull }
        // If an "author" object is present it must hold "id", because getString throws when the
        // key is missing.
        this.author = json.optJSONObject("author")?.let { OMReference(it.getString("id").uuidOrThrow, OMProfile::class.java) }
        this.coverImage = json.optJSONObject("coverImage")?.let { OMReference(it.getString("id").uuidOrThrow, ArticleImage::class.java) }
        this.segmentsCount = json.optInt("segmentsCount", 0)
        // An absent "segments" key falls through to the empty list below, so segments is non-null
        // after construction.
        this.segments = json.optJSONArray("segments")?.let { jsonArray ->
            val segmentsRef = mutableListOf<OMReference<ArticleContent>>()
            0.until(jsonArray.length()).forEach { i ->
                val ref = (jsonArray.opt(i) as? JSONObject)?.let { OMReference(it.getString("id").uuidOrThrow, ArticleContent::class.java) }
                ref?.let { segmentsRef.add(it) }
            }
            segmentsRef
        } ?: mutableListOf()
    }

    /**
     * Null author or coverImage goes through JSONObject.put with null, which drops the key; null
     * strings and dates are written as JSONObject.NULL instead.
     */
    override fun toJson(): JSONObject = super.toJson()
        .put("articleType", articleType ?: JSONObject.NULL)
        .put("summary", summary ?: JSONObject.NULL)
        .put("publishAt", publishAt?.let { it.iso8601Format } ?: JSONObject.NULL)
        .put("unpublishAt", unpublishAt?.let { it.iso8601Format } ?: JSONObject.NULL)
        .put("author", author?.let { it.toJson() })
        .put("coverImage", coverImage?.let { it.toJson() })
        .put("segments", JSONArray().also { jsonArray ->
            segments?.forEach { ref ->
                jsonArray.put(ref.toJson())
            }
        })
        .put("segmentsCount", segmentsCount)
}

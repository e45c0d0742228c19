/*
 * Models a content segment that may point to an image: ArticleContent's init runs first and
 * requires the parent "article" reference, then this init adds the optional image reference.
 */
package com.melvonix.tpg.packages.article

import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import org.json.JSONObject

/**
 * A missing "image" object leaves image null, and toJson then omits the key.
 */
class ArticleMedia(json: JSONObject) : ArticleContent(json) {

    companion object: OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "article_media"
    }

    var image: OMReference<ArticleImage>? = null

    init {
        // An "image" object lacking "id" throws instead of leaving image null.
        this.image = json.optJSONObject("image")?.let { OMReference(it.getString("id").uuidOrThrow, ArticleImage::class.java) }
    }

    /**
     * Builds on ArticleContent's JSON, which already holds sequence and article.
     */
    override fun toJson(): JSONObject = super.toJson()
        .put("image", image?.let { it.toJson() })
}

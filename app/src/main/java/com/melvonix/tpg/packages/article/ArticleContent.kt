/*
 * Base segment of an article that reads a sequence number and a required reference to its owning
 * Article, then serializes both on top of the DomainObject JSON.
 */
package com.melvonix.tpg.packages.article

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import org.json.JSONObject

open class ArticleContent(json: JSONObject) : DomainObject(json) {

    companion object: OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "article_contents"
    }

    var sequence: Int? = null
    var article: OMReference<Article>

    init {
        // optInt falls back to 0, so sequence is never null after init, and a missing value sorts
        // as 0.
        this.sequence = json.optInt("sequence", 0)
        // Throws when "article" or its "id" is missing.
        val articleRefId = json.getJSONObject("article").getString("id")
        this.article = OMReference(articleRefId.uuidOrThrow, Article::class.java)
    }

    override fun toJson(): JSONObject = super.toJson()
        .put("sequence", sequence ?: JSONObject.NULL)
        .put("article", article.toJson())
}

/*
 * File object extending OMFile that may link to an ArticleMedia and an Article. Both links are
 * parsed from nested objects that hold an "id" and are written back by toJson.
 */
package com.melvonix.tpg.packages.article

import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import org.json.JSONObject

class ArticleImage(json: JSONObject) : OMFile(json) {

    companion object: OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "article_images"
    }

    var articleMedia: OMReference<ArticleMedia>? = null
    var article: OMReference<Article>? = null

    init {
        // Either link may be absent and stays null; a present object without "id" throws.
        this.articleMedia = json.optJSONObject("articleMedia")?.let { OMReference(it.getString("id").uuidOrThrow, ArticleMedia::class.java) }
        this.article = json.optJSONObject("article")?.let { OMReference(it.getString("id").uuidOrThrow, Article::class.java) }
    }

    /**
     * A null reference passed to put removes the key rather than writing a null.
     */
    override fun toJson(): JSONObject = super.toJson()
        .put("articleMedia", articleMedia?.let { it.toJson() })
        .put("article", article?.let { it.toJson() })
}

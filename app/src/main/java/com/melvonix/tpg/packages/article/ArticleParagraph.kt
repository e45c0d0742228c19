/*
 * A paragraph segment that adds optional body text to the ArticleContent fields.
 */
package com.melvonix.tpg.packages.article

import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import org.json.JSONObject

class ArticleParagraph(json: JSONObject) : ArticleContent(json) {

    companion object: OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "article_paragraphs"
    }

    var body: String? = null

    init {
        this.body = json.optStringOrNull("body")
    }

    /**
     * A missing body is written as JSONObject.NULL, so the key stays present.
     */
    override fun toJson(): JSONObject = super.toJson()
        .put("body", body ?: JSONObject.NULL)
}

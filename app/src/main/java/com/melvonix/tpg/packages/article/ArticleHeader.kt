/*
 * A header segment that adds an integer level, read with optInt, which gives 0 when absent, and
 * written after the ArticleContent fields.
 */
package com.melvonix.tpg.packages.article

import com.melvonix.firmament.objectmodel.OMObjectProtocol
import org.json.JSONObject

class ArticleHeader(json: JSONObject) : ArticleContent(json) {

    companion object: OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "article_headers"
    }

    val level = json.optInt("level")

    override fun toJson(): JSONObject = super.toJson()
        .put("level", level)
}

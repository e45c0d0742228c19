/*
 * Declares a showcase article that is an Article adding no fields, with its own sync path.
 */
package com.melvonix.tpg.domain.article

import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.tpg.packages.article.Article
import org.json.JSONObject

class TpgShowcaseArticle(json: JSONObject) : Article(json) {
    // --- Serialization ---
    override fun toJson(): JSONObject {
        return super.toJson()
    }

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        /**
         * Sync path string that the universe protocol uses for this type.
         */
        override val path: String = "tpg_showcase_articles"
    }
}

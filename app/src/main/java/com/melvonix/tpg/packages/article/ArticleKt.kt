/*
 * Resolves an article's segment references into concrete content objects. Each one is first looked
 * up in the shared OMUniverse as ArticleContent, then fetched again under the class that its
 * objectType names, touched and collected.
 */
@file:JvmName("ArticleKt")

package com.melvonix.tpg.packages.article

import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.universe.OMUniverse

val Article.contentSegments: List<ArticleContent>
    get() =
        // Resolves each stored segment to its concrete type, sorted by sequence
        mutableListOf<ArticleContent>().also { resultList ->
            val toFetchSegments = mutableListOf<ArticleContent>().also {
                // References that the universe cannot find are dropped silently.
                segments?.forEach { ref ->
                    OMUniverse.shared().find(ref.id, ArticleContent::class.java)?.let { segment ->
                        it.add(segment)
                    }
                }
            }
            toFetchSegments.forEach {
                // objectType is compared with simple class names; any other value, including plain
                // ArticleContent, leaves the segment out.
                when (it.objectType) {
                    ArticleParagraph::class.simpleName -> OMUniverse.shared().find(it.id, ArticleParagraph::class.java)
                    ArticleHeader::class.simpleName -> OMUniverse.shared().find(it.id, ArticleHeader::class.java)
                    ArticleMedia::class.simpleName -> OMUniverse.shared().find(it.id, ArticleMedia::class.java)
                    else -> null
                }?.let { obj ->
                    OMUniverse.shared().touch(obj)
                    // Kotlin's sortedBy places null sequences first.
                    resultList.add(obj)
                }
            }
        }.sortedBy { it.sequence }

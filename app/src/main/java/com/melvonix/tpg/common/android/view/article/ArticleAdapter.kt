/*
 * Builds an ArrayAdapter that shows Article items with one cell layout and view holder class, and
 * turns each item selection into a call of the optional action.
 */
package com.melvonix.tpg.common.android.view.article

import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.firmament.view.adapter.SingleViewTypeConfiguration
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.packages.article.Article
import kotlin.reflect.KClass

fun ArrayAdapter.Companion.forArticles(
    items: Array<Article>,
    itemLayout: Int = R.layout.cell_article,
    viewHolderClass: KClass<ArticleViewHolder> = ArticleViewHolder::class,
    selectAction: ((Article) -> Unit)? = null
) = ArrayAdapter(
    items,
    null,
    SingleViewTypeConfiguration(itemLayout, viewHolderClass),
    object : ArrayAdapter.OnItemSelectListener<Article> {
        override fun onSelect(item: Article, position: Int) {
            // The position is dropped, and with no action given a tap does nothing.
            selectAction?.invoke(item)
        }
    }
)

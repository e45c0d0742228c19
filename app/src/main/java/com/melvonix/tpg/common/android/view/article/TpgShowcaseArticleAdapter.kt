/*
 * Builds an ArrayAdapter for TpgShowcaseArticle items using one showcase cell layout and view
 * holder class, and forwards each selection to the optional action.
 */
package com.melvonix.tpg.common.android.view.article

import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.firmament.view.adapter.SingleViewTypeConfiguration
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.article.TpgShowcaseArticle
import kotlin.reflect.KClass

fun ArrayAdapter.Companion.forShowcaseArticles(
    items: Array<TpgShowcaseArticle>,
    itemLayout: Int = R.layout.cell_tpg_showcase_article,
    viewHolderClass: KClass<TpgShowcaseArticleViewHolder> = TpgShowcaseArticleViewHolder::class,
    selectAction: ((TpgShowcaseArticle) -> Unit)? = null
) = ArrayAdapter(
    items,
    null,
    SingleViewTypeConfiguration(itemLayout, viewHolderClass),
    object : ArrayAdapter.OnItemSelectListener<TpgShowcaseArticle> {
        override fun onSelect(item: TpgShowcaseArticle, position: Int) {
            // Only the item is passed on; the position is ignored, and a null action makes
            // selection a no-op.
            selectAction?.invoke(item)
        }
    }
)

/*
 * Binds an Article to a list cell. The base holder's configure runs first, then the cell's
 * ArticleView with id articleView is looked up on each bind and filled.
 */
package com.melvonix.tpg.common.android.view.article

import android.view.View
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.packages.article.Article

open class ArticleViewHolder(itemView: View, listener: ArrayAdapter.OnItemSelectListener<Article>?)
    : ModelViewHolder<Article>(itemView, listener) {

    override fun configure(item: Article) {
        super.configure(item)
        itemView.findViewById<ArticleView>(R.id.articleView).configure(item)
    }
}

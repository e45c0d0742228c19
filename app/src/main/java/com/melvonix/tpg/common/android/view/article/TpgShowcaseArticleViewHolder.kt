/*
 * Binds a TpgShowcaseArticle to a list cell, holding the showcaseArticleView child that is looked
 * up once at construction.
 */
package com.melvonix.tpg.common.android.view.article

import android.view.View
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.article.TpgShowcaseArticle

open class TpgShowcaseArticleViewHolder(itemView: View, listener: ArrayAdapter.OnItemSelectListener<TpgShowcaseArticle>?)
    : ModelViewHolder<TpgShowcaseArticle>(itemView, listener) {

    private var showcaseArticleView: TpgShowcaseArticleView? =
        itemView.findViewById(R.id.showcaseArticleView)

    /**
     * Overrides the two-argument configure; isSelected is not used, and the base one-argument
     * configure runs before the child view is filled.
     */
    override fun configure(item: TpgShowcaseArticle, isSelected: Boolean) {
        super.configure(item)
        showcaseArticleView?.configure(item)
    }
}

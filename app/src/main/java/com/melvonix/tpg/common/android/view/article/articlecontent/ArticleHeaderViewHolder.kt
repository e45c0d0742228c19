package com.melvonix.tpg.common.android.view.article.articlecontent

import android.view.View
import android.widget.TextView
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.packages.article.ArticleHeader

/**
 * A [ModelViewHolder] implementation used to render a instance of [ArticleHeader].
 */
open class ArticleHeaderViewHolder(
    itemView: View,
    listener: ArrayAdapter.OnItemSelectListener<ArticleHeader>?
) : ModelViewHolder<ArticleHeader>(itemView, listener) {

    /**
     * configure(item) runs first because setTextAppearance applies the style's text color. Setting
     * titleColor afterwards keeps it from being overwritten.
     */
    fun configure(item: ArticleHeader, titleColor: Int) {
        // Apply the title and its text style first.
        configure(item)

        // Unlike configure(item), this lookup is not null-checked, so the layout must contain
        // titleTextView.
        val titleTextLabel = itemView.findViewById<TextView>(R.id.titleTextView)
        titleTextLabel.setTextColor(titleColor)
    }

    /**
     * Displays the given model details on the current view holder.
     *
     * @param item A model to decorate this [ModelViewHolder].
     */
    override fun configure(item: ArticleHeader) {
        //
        // Retrieve the subviews via `findViewById()` then initialize their properties.
        //
        itemView.findViewById<TextView>(R.id.titleTextView)?.apply {
            text = item.title
        }

        // Levels 1 to 6 map to decreasing title styles. Any other level, including 0 or negative
        // values, uses Body.
        val titleTextStyle = when (item.level) {
            1 -> R.style.LargeTitle
            2 -> R.style.Title1
            3 -> R.style.Title2
            4 -> R.style.Title3
            5 -> R.style.Headline
            6 -> R.style.Subhead
            else -> R.style.Body
        }
        itemView.findViewById<TextView>(R.id.titleTextView)?.apply {
            setTextAppearance(itemView.context, titleTextStyle)
        }
    }

}

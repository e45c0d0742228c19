package com.melvonix.tpg.common.android.view.article.articlecontent

import android.view.View
import android.widget.ImageView
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.setPhotoFile
import com.melvonix.tpg.packages.article.ArticleMedia

/**
 * A [ModelViewHolder] implementation used to render a instance of [ArticleMedia].
 */
open class ArticleMediaViewHolder(
    itemView: View,
    listener: ArrayAdapter.OnItemSelectListener<ArticleMedia>?
) : ModelViewHolder<ArticleMedia>(itemView, listener) {

    /**
     * Displays the given model details on the current view holder.
     *
     * @param item A model to decorate this [ModelViewHolder].
     */
    override fun configure(item: ArticleMedia) {
        //
        // Retrieve the subviews via `findViewById()` then initialize their properties.
        //
        item.image?.let {
            // This lookup is not null-checked, so the layout must contain imageView.
            val imageView = itemView.findViewById<ImageView>(R.id.imageView)
            imageView.setPhotoFile(itemView.context, it)
        } ?: run {
            // Clearing the bitmap keeps a recycled holder from showing the previous item's image
            // when this item has none.
            itemView.findViewById<ImageView>(R.id.imageView).setImageBitmap(null)
        }
    }

}

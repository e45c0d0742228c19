package com.melvonix.tpg.common.android.view.article.articlecontent

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.firmament.view.adapter.DataAdapterProtocol
import com.melvonix.firmament.view.adapter.DecoratorViewConfigurator
import com.melvonix.firmament.view.adapter.DecoratorViewHolder
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.packages.article.ArticleContent
import com.melvonix.tpg.packages.article.ArticleHeader
import com.melvonix.tpg.packages.article.ArticleMedia
import com.melvonix.tpg.packages.article.ArticleParagraph
import kotlin.reflect.KProperty1
import kotlin.reflect.full.primaryConstructor

/**
 * A [DataAdapterProtocol] implementation used to show a list of [ArticleContent] items.
 *
 * @param items list of [ArticleContent] items to show.
 * @param titleColor title text color.
 * @param sectionGroupBy property to sub group by and divide items into sections.
 * @param headerViewConfigurator a head view configurator.
 * @param onClickUrl a lambda to be called when a url is tapped.
 */
class ArticleContentAdapter(
    items: List<ArticleContent>,
    private val titleColor: Int = R.color.colorAccent,
    private val sectionGroupBy: KProperty1<ArticleContent, Any>? = null,
    private val headerViewConfigurator: DecoratorViewConfigurator<ArticleContent, RecyclerView.ViewHolder>? = null,
    private val onClickUrl: ((String) -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DataAdapterProtocol {

    companion object {
        /**
         * Content rows use layout resource ids as their view type, and resource ids are never 0,
         * so 0 cannot collide with a content type.
         */
        private const val VIEW_TYPE_HEADER = 0
    }

    /**
     * Return a list of all view types of the list.
     * If [headerViewConfigurator] is not null, it has VIEW_TYPE_HEADER at
     * top position of the list of each section.
     */
    private fun getCachedViewType(): List<Int> {
        // One entry per flat adapter position. With a header configurator and sections of 2 and 3
        // items, this is [0, p, p, 0, p, p, p], seven rows.
        val viewTypes = mutableListOf<Int>()
        sections.forEach { section ->
            if (headerViewConfigurator != null) {
                viewTypes.add(VIEW_TYPE_HEADER)
            }
            section.items.forEach { item ->
                val viewType = when (item.objectType) {
                    ArticleParagraph::class.simpleName -> R.layout.cell_article_paragraph
                    ArticleHeader::class.simpleName -> R.layout.cell_article_header
                    ArticleMedia::class.simpleName -> R.layout.cell_article_media
                    else -> R.layout.cell_article_paragraph
                }
                viewTypes.add(viewType)
            }
        }
        return viewTypes
    }

    private var sections = sectionsFromItems(items)

    // The items in the sections' order, one per content row.
    private var contentSegments = sections.flatMap { it.items }

    private fun sectionsFromItems(items: List<ArticleContent>): List<DataAdapterProtocol.Section<ArticleContent>> {
        val sectionItems = mutableListOf<DataAdapterProtocol.Section<ArticleContent>>()

        // Group or break up the items.
        val sectionGroupBy = this.sectionGroupBy
        if (sectionGroupBy != null) {
            // Sub group the items to divide them into multiple sections.
            sectionItems += items.groupBy { item -> sectionGroupBy.get(item) }
                .map { group -> DataAdapterProtocol.Section(group.value) }
        } else {
            // Return the items as a single big section.
            sectionItems.add(DataAdapterProtocol.Section(items.toList()))
        }
        return sectionItems
    }

    /**
     * Both the flat list and the sections are rebuilt, then every row is refreshed. Partial change
     * animations are not produced.
     */
    fun setItems(items: List<ArticleContent>) {
        this.sections = sectionsFromItems(items)
        this.contentSegments = sections.flatMap { it.items }
        this.notifyDataSetChanged()
    }

    override fun sectionCount(): Int {
        return sections.count()
    }

    override fun itemCount(section: Int): Int {
        return sections[section].items.size
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> section(position: Int): DataAdapterProtocol.Section<T> {
        // Unlike the standard, this implementation of `DataAdapterProtocol`
        // accepts the raw position within the grid since our datasource
        // contains a combination of section header and data to show.

        val hasHeaderView = headerViewConfigurator != null && sectionGroupBy != null

        // A position matches only if it is the flat start of a section. With headers and sections
        // of 2 and 3 items, only 0 and 3 match.
        var currentPosition = 0
        var matchedSection: DataAdapterProtocol.Section<ArticleContent>? = null
        for (section in sections) {
            if (currentPosition == position) {
                // Matched the given position.
                matchedSection = section
                break
            }

            // Add to current position and continue the search.
            currentPosition += section.items.count() + if (hasHeaderView) 1 else 0
        }

        // Return the fetched section as the actual section object.
        // If not found, consider this as a miss, return
        // the first section so as to avoid any crash.
        return matchedSection as? DataAdapterProtocol.Section<T>
            ?: (sections.first() as DataAdapterProtocol.Section<T>)
    }

    /**
     * The content index is the flat position minus the header rows before it. For [0, a, b, 0, c],
     * position 4 gives 4 - 2 = 2.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> model(position: Int): T? {
        // Unlike the standard, this implementation of `DataAdapterProtocol`
        // accepts the raw position within the grid since our datasource
        // contains a combination of section header and data to show.
        when (getCachedViewType()[position]) {
            VIEW_TYPE_HEADER -> {
                // Header rows have no model.
                return null
            }
            else -> return contentSegments[position - getCachedViewType().subList(
                0,
                position
            ).count { it == VIEW_TYPE_HEADER }] as? T // If returned as the other type, it will return null.
        }
    }

    override fun <T> positionForItem(item: T): Int {
        // Counts the header rows passed so far. model() takes the flat position; the count is
        // subtracted only from the position returned.
        var headerPositionsCount = 0
        getCachedViewType().forEachIndexed { position, viewType ->
            when (viewType) {
                VIEW_TYPE_HEADER -> headerPositionsCount++
                else -> {
                    // Return the matching content position, excluding previously skipped header views.
                    if (model<ArticleContent>(position) == item) {
                        return position - headerPositionsCount
                    }
                }
            }
        }

        // If nothing is found, return -1.
        return -1
    }

    /**
     * The count includes one header row per section when a header configurator is set.
     */
    override fun getItemCount(): Int {
        // Handle the total number of items in the `RecyclerView.Adapter` flat
        // data source so that the adapter can process the items properly.
        return getCachedViewType().size
    }

    override fun getItemViewType(position: Int): Int {
        // Use recyclerView as position here to support header view.
        return getCachedViewType()[position] // Explicitly return the view type id.
    }

    // Creates either the configured header view holder or the view holder
    // matching the article content view type.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_HEADER) {
            // A header view type is only produced when a configurator exists, so reaching here
            // without one is an invariant violation.
            val headerViewConfigurator = headerViewConfigurator
                ?: throw NullPointerException("HeaderViewConfigurator must not be null to support header views")

            val itemView = LayoutInflater.from(parent.context).inflate(
                headerViewConfigurator.layout,
                parent,
                false
            )

            val viewClass = headerViewConfigurator.viewClass
                ?: DecoratorViewHolder::class // Default to DecoratorViewHolder.

            // The holder class needs a primary constructor that takes exactly the inflated View.
            // call() throws if its parameters differ.
            return viewClass.primaryConstructor?.call(itemView)
                ?: throw Exception("Unable to construct header ViewHolder of type ${viewClass.simpleName}") // Crash immediately.
        }

        var holder: RecyclerView.ViewHolder

        when (viewType) {
            R.layout.cell_article_paragraph -> {
                // No selection listener is attached, so content rows do not report taps through
                // the holder.
                holder = ArticleParagraphViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.cell_article_paragraph, parent, false
                    ),
                    null
                )
            }
            R.layout.cell_article_header -> {
                holder = ArticleHeaderViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.cell_article_header, parent, false
                    ),
                    null
                )
            }
            R.layout.cell_article_media -> {
                holder = ArticleMediaViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.cell_article_media, parent, false
                    ),
                    null
                )
            }
            else -> {
                holder = ArticleParagraphViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.cell_article_paragraph, parent, false
                    ),
                    null
                )
            }
        }
        return holder
    }

    // Configures the cell using information fetched directly
    // from the flat data source.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            VIEW_TYPE_HEADER -> {
                // Header rows sit at section starts in the flat list, which is the position
                // section() expects.
                val section = section<ArticleContent>(position)
                headerViewConfigurator?.onViewHolderConfigured?.let { configureViewAt ->
                    configureViewAt.invoke(holder.itemView, section)
                }
                return
            }
            else -> {
                // Continue with the implementation below.
            }
        }

        // Retrieve the item to display on the view holder, then.
        val item = model<ArticleContent>(position)
        // If the item's class does not match the row's view type, for example an unknown type
        // shown with the paragraph layout, the holder is left unconfigured.
        if (item != null) {
            when (getItemViewType(position)) {
                R.layout.cell_article_paragraph -> (item as? ArticleParagraph)?.let { content ->
                    (holder as? ArticleParagraphViewHolder)?.configure(
                        content,
                        onClickUrl
                    )
                }
                R.layout.cell_article_header -> (item as? ArticleHeader)?.let { header ->
                    (holder as? ArticleHeaderViewHolder)?.configure(
                        item = header,
                        titleColor = titleColor
                    )
                }
                R.layout.cell_article_media -> (item as? ArticleMedia)?.let { media ->
                    (holder as? ArticleMediaViewHolder)?.configure(
                        item = media
                    )
                }
            }
        }
    }

    /**
     * separatorColor is a color value, not a resource id, because it is assigned straight to the
     * Paint.
     */
    class GroupedContentDividerDecoration(
        separatorColor: Int = Color.BLACK, // Default to black.
        private val separatorWidth: Int,
        private val itemSpacing: Int = 0,
        private val marginStart: Int = 0,
        private val marginEnd: Int = 0
    ) : RecyclerView.ItemDecoration() {
        private val separatorPaint = Paint().apply {
            isAntiAlias = true
            color = separatorColor
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            super.onDraw(c, parent, state)

            val childCount = parent.childCount
            // The first visible child is skipped, so nothing is drawn above the topmost row on
            // screen.
            if (childCount <= 1) return

            for (index in 1 until childCount) {
                val child = parent.getChildAt(index)
                val holder = parent.getChildViewHolder(child)

                // Separators are drawn only above header rows, inside the top offset that
                // getItemOffsets reserves for them.
                if (holder?.itemViewType == ArticleContentAdapter.VIEW_TYPE_HEADER) {
                    val bounds = Rect()
                    parent.getDecoratedBoundsWithMargins(child, bounds)
                    c.drawLine(
                        (bounds.left + marginStart).toFloat(), // Start.
                        (bounds.top + itemSpacing).toFloat(), // Start.
                        (bounds.right - marginEnd).toFloat(), // End.
                        (bounds.top + itemSpacing + separatorWidth).toFloat(), // End.
                        separatorPaint
                    )
                }
            }
        }

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val holder = parent.getChildViewHolder(view)

            // Apply margins.
            if (holder != null) {
                // Position 0 returns early, so a list with a single row gets no bottom offset.
                if (holder.adapterPosition == 0) { // Include header view too.
                    outRect.top = itemSpacing
                    return
                } else if (holder.itemViewType == ArticleContentAdapter.VIEW_TYPE_HEADER) {
                    // This is a header view, probably not the first,
                    // we make it separate than the rest of content views.
                    outRect.top = itemSpacing * 2
                } else {
                    // This is a regular content view, treat it as the default.
                    outRect.top = itemSpacing
                }

                // Bottom spacing is added only after the last adapter row.
                if (holder.adapterPosition == (parent.adapter?.itemCount ?: 0) - 1) {
                    outRect.bottom = itemSpacing
                }
            }

        }

    }

}

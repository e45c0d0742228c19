/*
 * Binds one discovery section into a nested RecyclerView, a horizontal list inside a single outer
 * list item. configure passes the section to the adapter, then switches the nested list between
 * two modes. The first is paged: LARGE_HORIZONTAL_GRID with a snap helper and a page indicator.
 * The second is a free-scrolling strip with spacing decorations. The snapHelper field and the
 * decoration count persist across rebinds. Each mode therefore checks them before adding anything
 * and undoes the other mode's setup, so a recycled holder can move between modes without stacking
 * helpers or decorations.
 */
package com.melvonix.tpg.common.android.packages.discovery.discoverable

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.utils.convertDpToPixels
import com.melvonix.tpg.common.android.view.ItemSpacerDecoration
import com.melvonix.tpg.packages.discovery.DcvListSection
import me.relex.circleindicator.CircleIndicator2

class DiscoverableCarouselViewHolder(
    itemView: View,
    private val itemViewConfiguration: DiscoverableViewConfiguration? = null,
    private val selectAction: DiscoverableSelectListener? = null)
    : RecyclerView.ViewHolder(itemView) {
    /**
     * Built lazily, but the init block reads it, so it exists as soon as the holder does; the
     * configuration and listener are passed through to it.
     */
    private val carouselAdapter: DiscoverableCarouselAdapter by lazy {
        DiscoverableCarouselAdapter(itemViewConfiguration, selectAction)
    }
    private var recyclerView: RecyclerView
    private var pageIndicator: CircleIndicator2
    /**
     * Non-null only while the paged mode is active, which is how configureItemView knows whether
     * there is setup to tear down.
     */
    private var snapHelper: PagerSnapHelper? = null

    init {
        recyclerView = itemView.findViewById(R.id.recyclerView)
        pageIndicator = itemView.findViewById(R.id.pageIndicator)
        // Horizontal and not reversed, so position 0 is the leftmost item, which the leading-inset
        // decoration relies on.
        recyclerView.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
        recyclerView.adapter = carouselAdapter
    }

    fun configure(item: DcvListSection) {
        // The adapter takes a list of sections, so the single section is wrapped in a one-element
        // list.
        carouselAdapter.setSections(listOf(item))
        configureItemView(item)
    }

    private fun configureItemView(item: DcvListSection) {
        if (item.layoutType == DcvListSection.DiscoveryLayout.LARGE_HORIZONTAL_GRID) {
            // A snap helper is created once, and only when there is more than one item to page
            // through; later binds reuse it.
            if (snapHelper == null && item.cachedItemCount > 1) {
                snapHelper = PagerSnapHelper().also {
                    it.attachToRecyclerView(recyclerView)
                    pageIndicator.attachToRecyclerView(recyclerView,it)
                    // Registering the indicator's observer lets it redraw its dots when the
                    // adapter's data changes; the teardown branch unregisters it.
                    carouselAdapter.registerAdapterDataObserver(pageIndicator.adapterDataObserver)
                }
            }
            pageIndicator.visibility = if (item.cachedItemCount > 1) View.VISIBLE else View.GONE

            // Removes every decoration: the range end is fixed before the loop, and each removal
            // at index 0 shifts the rest down. With 2 decorations, two removals leave 0.
            for (i in 0 until recyclerView.itemDecorationCount) {
                recyclerView.removeItemDecorationAt(0)
            }
        } else {
            pageIndicator.visibility = View.GONE

            // Undo the paged setup in the order it was built: stop the indicator observing the
            // adapter, then detach the helper by passing null.
            if (snapHelper != null) {
                pageIndicator.adapterDataObserver?.let {
                    carouselAdapter.unregisterAdapterDataObserver(it)
                }
                snapHelper?.attachToRecyclerView(null)
                snapHelper = null
            }

            // Adds decorations only when none are present, so rebinding in this mode does not pile
            // up duplicate spacing.
            if (recyclerView.itemDecorationCount == 0) {
                val spacing = itemView.context.convertDpToPixels(12)
                recyclerView.addItemDecoration(ItemSpacerDecoration(spacing))
                // Leading inset before the first item only
                recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                    override fun getItemOffsets(
                        outRect: Rect,
                        view: View,
                        parent: RecyclerView,
                        state: RecyclerView.State
                    ) {
                        // Views with no adapter position (NO_POSITION) fall into the else branch
                        // and get no inset.
                        if (recyclerView.getChildAdapterPosition(view) == 0) {
                            outRect.left = itemView.context.convertDpToPixels(20)
                        } else {
                            outRect.left = 0
                        }
                    }
                })
            }
        }
    }
}

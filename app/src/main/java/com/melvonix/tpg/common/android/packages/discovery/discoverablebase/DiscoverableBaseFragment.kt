/*
 * Shows discoverable items as a sectioned grid that a DiscoverableBaseStateMachine drives, with
 * open hooks that subclasses override for item setup, detail display, insets and extra
 * decorations. The first onStart asks the machine to refresh, and every state it emits comes back
 * through onChanged. Presenting states fill the adapter, rebuild the grid decorations and toggle
 * the placeholder; the other states show detail, show an error or navigate up. Scrolling to the
 * bottom requests the next page, and the optional search view, once wired by setupSearchView,
 * sends queries after a 300 ms pause. Views are bound in onViewCreated, and onChanged ignores
 * states that arrive while no view exists.
 */
package com.melvonix.tpg.common.android.packages.discovery.discoverablebase

import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.HandlerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melvonix.firmament.view.adapter.CompositeDataAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.hideSoftInputKeyboard
import com.melvonix.tpg.common.android.packages.discovery.dcvlistsection.DcvListSectionHeaderView
import com.melvonix.tpg.common.android.packages.discovery.discoverable.DiscoverableAdapter
import com.melvonix.tpg.common.android.packages.discovery.discoverable.DiscoverableDisplay
import com.melvonix.tpg.common.android.packages.discovery.discoverable.DiscoverableSelectListener
import com.melvonix.tpg.common.android.packages.discovery.discoverable.DiscoverableViewConfiguration
import com.melvonix.tpg.common.android.packages.discovery.discoverable.discoverableDisplayImpl
import com.melvonix.tpg.common.android.showError
import com.melvonix.tpg.common.android.view.GridSpacerDecoration
import com.melvonix.tpg.common.android.view.SectionInfo
import com.melvonix.tpg.packages.discovery.DcvListSection
import com.melvonix.tpg.packages.discovery.Discoverable

/**
 * Receives state changes as the observer and header events as the section header delegate, so both
 * feed the same state machine.
 */
open class DiscoverableBaseFragment : Fragment(),
    Observer<DiscoverableBaseStateMachine.State>,
    DcvListSectionHeaderView.Delegate {

    protected var rootView: ViewGroup? = null
    protected var refreshLayout: SwipeRefreshLayout? = null
    /**
     * Required view, unlike the nullable ones; onChanged touches it only after confirming a view
     * exists, since it is unset before onViewCreated.
     */
    protected lateinit var recyclerView: RecyclerView
    protected var searchView: SearchView? = null
    protected var toolbar: Toolbar? = null

    private var placeholderContainer: ViewGroup? = null
    private var placeholderTextView: TextView? = null
    private var placeholderImageView: ImageView? = null

    /**
     * Passed unchanged to every refresh call, null included.
     */
    open var discoverySlug: String? = null

    /**
     * The fragment itself, not its view, is the lifecycle owner here, so states can be delivered
     * while the view is gone; this is why onChanged checks view first.
     */
    open val stateMachine: DiscoverableBaseStateMachine by lazy { DiscoverableBaseStateMachine().also {
        it.observe(this, this)
    } }

    /**
     * Item configuration and selection are forwarded to the open methods below, and the fragment
     * is passed as the section header delegate.
     */
    protected val discoverableAdapter: DiscoverableAdapter by lazy { DiscoverableAdapter(
        object : DiscoverableViewConfiguration {
            override fun onConfigureView(discoverable: Discoverable, itemView: View) {
                configureItemView(discoverable, itemView)
            }
        },
        object : DiscoverableSelectListener {
            override fun onSelect(discoverable: Discoverable, section: DcvListSection) {
                selectItem(discoverable, section)
            }
        },
        this
    ) }

    open fun configureItemView(item: Discoverable, itemView: View) {}

    /**
     * The machine is expected to answer with ShowingDetail, which onChanged routes to showDetail.
     */
    open fun selectItem(item: Discoverable, section: DcvListSection) {
        stateMachine.showDetail(item, section)
    }

    /**
     * Wraps only discoverableAdapter by default; the span lookup treats positions owned by any
     * other child adapter as full width.
     */
    open val compositeDataAdapter: CompositeDataAdapter by lazy { CompositeDataAdapter(listOf(discoverableAdapter)) }

    /**
     * Posts on the main thread; pending searches carry the "search" token so a new keystroke or a
     * submit can cancel them.
     */
    private val searchHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * LIFECYCLE FUNCTIONS
     */

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_discoverable_base, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Views
        rootView = view.findViewById(R.id.rootView)
        // The nullable views may be absent from the layout, but recyclerView must be present.
        refreshLayout = view.findViewById(R.id.refreshLayout)
        recyclerView = view.findViewById(R.id.recyclerView)
        toolbar = view.findViewById(R.id.toolbar)
        searchView = view.findViewById(R.id.searchView)
        placeholderContainer = view.findViewById(R.id.placeholderContainer)
        placeholderTextView = view.findViewById(R.id.placeholderTextView)
        placeholderImageView = view.findViewById(R.id.placeholderImageView)

        // Recycler view
        configureRecyclerView(recyclerView)

        // Swipe refresh layout
        refreshLayout?.setOnRefreshListener {
            // A pull-to-refresh reloads the same slug as the first start.
            stateMachine.refresh(discoverySlug)
        }
    }

    override fun onStart() {
        super.onStart()

        // Only a machine still in Start loads data; any later start calls back() instead of
        // reloading.
        if (stateMachine.state is DiscoverableBaseStateMachine.State.Start) {
            stateMachine.refresh(discoverySlug)
        } else {
            stateMachine.back()
        }
    }

    override fun onChanged(state: DiscoverableBaseStateMachine.State) {
        if (view == null) return
        // Cleared for every state, so the spinner stays visible only while the state is Loading.
        refreshLayout?.isRefreshing = false

        when (state) {
            is DiscoverableBaseStateMachine.State.Start -> {}
            is DiscoverableBaseStateMachine.State.Loading -> {
                refreshLayout?.isRefreshing = true
            }
            is DiscoverableBaseStateMachine.State.Presenting -> {
                discoverableAdapter.setSections(state.sections, state.selectedItems)
                // The composite adapter owns the visible positions, so it is notified rather than
                // only the child adapter.
                compositeDataAdapter.notifyDataSetChanged()
                decorateRecyclerView(recyclerView, state.sections)

                this.placeholderContainer?.let {
                    // An empty section list gives false here, so the placeholder shows both when
                    // there are no sections and when every section has zero cached items.
                    val anyFilledSection: Boolean = state.sections.any { it.cachedItemCount > 0 }
                    it.visibility = if (anyFilledSection) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                }
            }
            is DiscoverableBaseStateMachine.State.PresentingSearchResults -> {
                // Search results are rendered exactly like the normal listing, placeholder rule
                // included.
                discoverableAdapter.setSections(state.sections, state.selectedItems)
                compositeDataAdapter.notifyDataSetChanged()
                decorateRecyclerView(recyclerView, state.sections)

                this.placeholderContainer?.let {
                    val anyFilledSection: Boolean = state.sections.any { it.cachedItemCount > 0 }
                    it.visibility = if (anyFilledSection) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                }
            }
            is DiscoverableBaseStateMachine.State.ShowingDetail -> {
                showDetail(item = state.discoverable, section = state.section)
            }
            is DiscoverableBaseStateMachine.State.ShowingError -> {
                // Dismissing the error moves the machine back.
                showError(state.error) {
                    stateMachine.back()
                }
            }
            is DiscoverableBaseStateMachine.State.Completed -> {
                findNavController().navigateUp()
            }
        }
    }

    open fun showDetail(item: Discoverable, section: DcvListSection) {}

    private fun configureRecyclerView(recyclerView: RecyclerView) {
        // The span count equals the screen width in pixels, so each span is one pixel. On a 1080
        // px wide screen an item 360 px wide takes 360 spans, and three fit in a row.
        val availableSize: Size = Size(recyclerView.resources.displayMetrics.widthPixels, recyclerView.resources.displayMetrics.heightPixels)

        val layoutManager = GridLayoutManager(requireContext(), availableSize.width)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val dataAdapter = compositeDataAdapter.dataAdapterForPosition(position)
                // Positions from other child adapters take the whole row.
                if (dataAdapter != discoverableAdapter) {
                    return availableSize.width
                }

                // Converts the composite position into a position inside discoverableAdapter
                // before asking it for the item and section.
                val adjustedPosition = compositeDataAdapter.composedPositionOffset(position)

                val item = discoverableAdapter.displayItemAtViewPosition(adjustedPosition)
                // Non-item rows such as section headers fill the whole row.
                if (item !is Discoverable) {
                    return availableSize.width
                }

                val section = discoverableAdapter.listSectionAtViewPosition(adjustedPosition)
                val display: DiscoverableDisplay = section.itemType.discoverableDisplayImpl()

                // Item width in pixels, which is also its span size, depends on the section's item
                // type and layout type.
                val discoverableSize = display.discoverableItemSize(section.layoutType, availableSize)
                return discoverableSize.width
            }
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = compositeDataAdapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                if (!stateMachine.hasNextPage()) return

                // False means the list cannot scroll further down, so the last row is reached and
                // the next page is requested.
                if (!recyclerView.canScrollVertically(1)) {
                    stateMachine.nextPage()
                }
            }
        })
    }

    private fun decorateRecyclerView(recyclerView: RecyclerView, sections: List<DcvListSection>) {
        // The count is read once when the range is built, and index 0 is removed that many times;
        // with 3 decorations, index 0 is removed three times and none remain.
        for(i in 0..<recyclerView.itemDecorationCount) {
            recyclerView.removeItemDecorationAt(0)
        }

        val sectionInfoList = mutableListOf<SectionInfo>()
        (sections).forEach { section ->
            val display = section.itemType.discoverableDisplayImpl()

            // One entry per section, in section order, carrying its layout resource, spacing and
            // inset.
            sectionInfoList += SectionInfo(
                display.discoverableLayoutResource(section.layoutType),
                display.discoverableInterItemSpacing(section.layoutType),
                sectionInset(section)
            )
        }

        // The grid spacer is added first, and subclass decorations are added after it.
        recyclerView.addItemDecoration(GridSpacerDecoration(sectionInfoList))

        // do more decorations
        this.additionalItemDecorations().forEach {
            recyclerView.addItemDecoration(it)
        }
    }

    /**
     * Default is no inset for any section.
     */
    open fun sectionInset(listSection: DcvListSection): Rect {
        return Rect(0, 0, 0, 0)
    }

    open fun additionalItemDecorations(): List<RecyclerView.ItemDecoration> {
        return listOf()
    }

    /**
     * Subclasses must call this to enable search; until then the search view's visibility is left
     * as the layout sets it.
     */
    fun setupSearchView() {
        this.searchView?.let {
            it.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String?): Boolean {
                    // Each keystroke cancels the previously scheduled search.
                    searchHandler.removeCallbacksAndMessages("search")

                    // Clearing the query restores the normal listing at once, with no delay.
                    if (newText.isNullOrBlank()) {
                        stateMachine.refresh(discoverySlug)
                        return true
                    }

                    val runnable = Runnable {
                        stateMachine.searchItems(newText)
                    }
                    // Typing "abc" quickly cancels the searches for "a" and "ab", so only "abc" is
                    // searched, 300 ms after the last key.
                    HandlerCompat.postDelayed(searchHandler, runnable, "search", 300)
                    return true
                }

                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Submitting cancels any pending delayed search and searches at once.
                    searchHandler.removeCallbacksAndMessages("search")

                    this@DiscoverableBaseFragment.hideSoftInputKeyboard()
                    it.clearFocus()

                    // A blank submit only hides the keyboard and clears focus.
                    if (query.isNullOrBlank()) return true

                    stateMachine.searchItems(query)
                    return true
                }
            })
            it.visibility = View.VISIBLE
        }
    }

    /** Placeholder view for UI */
    fun configurePlaceholderView(message: String?, imageResource: Int?) {
        // A null message leaves the text empty.
        this.placeholderTextView?.let { it.text = message ?: "" }
        this.placeholderImageView?.let { it.setImageResource(imageResource ?: 0) }
    }

    open fun notifyDataSetChange() {
        // Notifies only the child adapter, unlike onChanged, which notifies the composite.
        discoverableAdapter.notifyDataSetChanged()
    }

    /**
     * DATA
     */

    override fun onUpdateSection(section: DcvListSection) {
        // Only sections whose items are cached on the client are reloaded; other sources are
        // ignored.
        if(section.itemCacheSource == DcvListSection.DiscoveryCacheSource.CLIENT) {
            stateMachine.reloadClientSection(section)
        }
    }

    override fun onConfigureHeaderView(
        section: DcvListSection,
        title: String?,
        headerView: View
    ) {
        // Do nothing
    }

}

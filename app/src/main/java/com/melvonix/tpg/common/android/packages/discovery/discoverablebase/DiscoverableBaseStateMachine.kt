/*
 * Drives a discovery screen through a sealed set of states. refresh either looks up a published
 * discovery by slug or reuses the current sections, then loadClientItems fills each section from
 * the client store or the server, and success or fail moves the machine to Presenting or
 * ShowingError. Each transition first checks the current state and ignores calls that arrive in a
 * state it does not handle. Mutable fields hold the slug, the selected item references, the
 * query-context map and the infinite-scroll query, which is captured while client items load and
 * later paged by nextPage.
 */
package com.melvonix.tpg.common.android.packages.discovery.discoverablebase

import androidx.lifecycle.viewModelScope

import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.crud.ScalarFilter
import com.melvonix.firmament.crud.ScalarFilterOperator
import com.melvonix.firmament.crud.descending
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.iso8601Format
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.packages.discovery.ConcreteDiscoverable
import com.melvonix.tpg.packages.discovery.DcvDiscovery
import com.melvonix.tpg.packages.discovery.DcvListSection
import com.melvonix.tpg.packages.discovery.Discoverable
import com.melvonix.tpg.packages.discovery.itemClass
import com.melvonix.tpg.packages.discovery.queryClientItems
import com.melvonix.tpg.packages.discovery.queryServerItems

import java.util.Date

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DiscoverableBaseStateMachine(
    private val initialSections: List<DcvListSection> = emptyList()
) : ObservableStateMachine<DiscoverableBaseStateMachine.State>(State.Start(initialSections)) {

    /**
     * Every state except Completed carries the section list, so error, detail and back transitions
     * can return to Presenting without reloading.
     */
    sealed class State : FSMState {
        data class Start(val sections: List<DcvListSection>) : State()
        data class Loading(val sections: List<DcvListSection>) : State()
        data class Presenting(
            val sections: List<DcvListSection>,
            val selectedItems: List<Discoverable>
        ) : State()
        data class PresentingSearchResults(
            val searchPhrase: String,
            val sections: List<DcvListSection>,
            val selectedItems: List<Discoverable>
        ) : State()
        data class ShowingDetail(
            val discoverable: Discoverable,
            val section: DcvListSection,
            val sections: List<DcvListSection>
        ) : State()
        data class ShowingError(
            val error: Exception,
            val sections: List<DcvListSection>
        ) : State()
        object Completed : State()
    }

    private var discoverySlug: String? = null
    /**
     * Set by queryClientItems when it runs for infiniteScrollSection, and read by hasNextPage and
     * nextPage.
     */
    private var infiniteScrollQuery: OMQuery<out OMObject>? = null
    private var infiniteScrollSection: DcvListSection? = null

    /**
     * Passed to every client-section query. searchItems merges it into the search parameters after
     * SEARCH_TERM, so a context key of that name would replace the search term.
     */
    val context = mutableMapOf<String, Any>()
    /**
     * Kept as references by id and resolved through actualObject whenever a Presenting state is
     * built, so items that no longer resolve are left out of the state but stay in this list.
     */
    internal var selectedItems: MutableList<OMReference<ConcreteDiscoverable>> = mutableListOf()

    init {
        // Frozen at construction: "NOW" keeps the creation time, not the time of a later refresh.
        context.putAll(mapOf("NOW" to Date().iso8601Format))
    }

    fun refresh(discoverySlug: String?) {
        // Stored before the state check, so the slug is updated even when the call then returns
        // without loading.
        this.discoverySlug = discoverySlug

        // Refresh is allowed only from Start, Presenting, ShowingError and
        // PresentingSearchResults. From Loading, ShowingDetail or Completed it does nothing
        // further.
        val currentSections = when (val state = state) {
            is State.Start -> state.sections
            is State.Presenting -> state.sections
            is State.ShowingError -> state.sections
            is State.PresentingSearchResults -> state.sections
            else -> return
        }

        state = State.Loading(currentSections)

        // If no discovery slug is provided, skip server lookup and just reload client-side sections
        if (discoverySlug.isNullOrEmpty()) {
            loadClientItems(currentSections)
            return
        }

        // Look up the discovery by slug for server sections
        val query = OMQuery(DcvDiscovery::class.java)
            .where(ScalarFilter(DcvDiscovery::slug, ScalarFilterOperator.Equals(discoverySlug)))
            .where(ScalarFilter(DcvDiscovery::publishAt, ScalarFilterOperator.LessThan(Date(), true)))
            .whereOrNull(ScalarFilter(DcvDiscovery::unpublishAt, ScalarFilterOperator.MoreThan(Date(), false)))
            .includeNamed("sections")
            .sortBy(DcvDiscovery::publishAt.descending())
            .limit(1)

        query.execute { queryError ->
            if (queryError != null) {
                fail(queryError)
            } else {
                val discovery = query.resultObjects.firstOrNull()
                // Each section is taken from the shared universe by id, falling back to the
                // reference's own object. Current sections are kept only when no discovery matched
                // or its sections are null. A discovery with an empty section list gives an empty
                // list here.
                val newSections = discovery?.sections?.mapNotNull { sectionReference ->
                    OMUniverse.shared().find(sectionReference.id, DcvListSection::class.java, true)
                        ?: sectionReference.actualObject
                } ?: currentSections

                // Show cached items right away if any section already has them
                val hasCachedData = newSections.any { section ->
                    section.cachedItemCount > 0
                }
                // Presents cached data before the per-section loads finish. loadClientItems still
                // runs afterwards, because it also accepts Presenting.
                if (hasCachedData && state is State.Loading) {
                    // Resolve selected item references from OM store
                    val validatedSelections = selectedItems.mapNotNull { it.actualObject }
                    state = State.Presenting(newSections, validatedSelections)
                }

                // Load client-side items for the sorted sections
                val sortedSections = newSections.sortedBy { it.sequence }
                loadClientItems(sortedSections)
            }
        }
    }

    private fun loadClientItems(sections: List<DcvListSection>) {
        // Only proceed if still loading or presenting
        if (state !is State.Loading && state !is State.Presenting) return

        // Only the last section is eligible for infinite scroll
        val lastSection = sections.lastOrNull()
        // For example, with [A(limit 5, CLIENT), B(no limit, CLIENT)] B becomes the scroll
        // section. If B were SERVER, or had a limit, no section would scroll.
        infiniteScrollSection = if (lastSection != null &&
            lastSection.itemLimit == null &&
            lastSection.itemCacheSource == DcvListSection.DiscoveryCacheSource.CLIENT
        ) {
            lastSection
        } else {
            null
        }

        viewModelScope.launch {
            // Sections are queried one after another, each awaited in turn.
            val updatedSections = try {
                // Each suspend call inside map finishes before the next section starts. A server
                // error thrown by queryServerItems aborts the whole list and is reported through
                // fail.
                sections.map { section ->
                    when (section.itemCacheSource) {
                        DcvListSection.DiscoveryCacheSource.CLIENT -> queryClientItems(section, null)
                        DcvListSection.DiscoveryCacheSource.SERVER -> queryServerItems(section)
                    }
                }.mapNotNull { it }
            } catch (e: Exception) {
                fail(e) // notify error
                return@launch
            }

            // If a client query already called fail, the state is ShowingError and success ignores
            // these results.
            success(updatedSections)
        }
    }

    /**
     * Returns the same section object once its query callback fires. The loaded items are expected
     * to be held by the section or its query, not in the return value.
     */
    internal suspend fun queryClientItems(
        section: DcvListSection,
        matchingTerms: Map<String, Any>? = null
    ): DcvListSection = suspendCoroutine { continuation ->
        val itemClass = section.itemType.itemClass()

        val query = section.queryClientItems(
            itemClass,
            context,
            matchingTerms,
            section.includePaths.toTypedArray(),
            if (infiniteScrollSection?.id == section.id) 10 else section.itemLimit
        ) { queryError ->
            if (queryError != null) {
                // The error is reported, but the continuation still resumes normally, so the
                // caller goes on with the remaining sections.
                fail(queryError)
            }
            continuation.resume(section)
        }

        // Keeps the query object so nextPage can ask it for more results. A search over this
        // section replaces it with the search query.
        if (infiniteScrollSection?.id == section.id) {
            infiniteScrollQuery = query
        }
    }

    private suspend fun queryServerItems(section: DcvListSection): DcvListSection = suspendCoroutine { continuation ->
        section.queryServerItems { queryError ->
            if (queryError != null) {
                // Unlike the client path, a server error is thrown into the caller, so
                // loadClientItems catches it and skips success.
                continuation.resumeWithException(queryError)
            } else {
                continuation.resume(section)
            }
        }
    }

    /**
     * Loading resolves the stored selections, while the presenting states keep the selections they
     * already hold. Results that arrive in any other state are dropped.
     */
    internal fun success(sections: List<DcvListSection>) {
        when (val currentState = state) {
            is State.Loading -> {
                val validatedSelections = selectedItems.mapNotNull { it.actualObject }
                state = State.Presenting(sections, validatedSelections)
            }
            is State.Presenting -> {
                state = State.Presenting(sections, currentState.selectedItems)
            }
            is State.PresentingSearchResults -> {
                state = State.PresentingSearchResults(currentState.searchPhrase, sections, currentState.selectedItems)
            }
            else -> {}
        }
    }

    /**
     * Keeps the sections from the failing state so back() can return to Presenting with them.
     * Failures in Start, ShowingDetail, ShowingError or Completed are ignored.
     */
    internal fun fail(error: Exception) {
        when (val currentState = state) {
            is State.Loading -> {
                state = State.ShowingError(error, currentState.sections)
            }
            is State.Presenting -> {
                state = State.ShowingError(error, currentState.sections)
            }
            is State.PresentingSearchResults -> {
                state = State.ShowingError(error, currentState.sections)
            }
            else -> {}
        }
    }

    /**
     * Only valid while presenting. The reloaded section replaces the entry with the same id, and
     * if none matches the list is passed to success unchanged.
     */
    fun reloadClientSection(section: DcvListSection) {
        var currentSections = when (val currentState = state) {
            is State.Presenting -> currentState.sections
            is State.PresentingSearchResults -> currentState.sections
            else -> return
        }

        viewModelScope.launch(Dispatchers.Default) {
            val reloadedSection = queryClientItems(section)
            currentSections = currentSections.map { if (it.id == reloadedSection.id) reloadedSection else it }
            success(currentSections)
        }
    }

    fun searchItems(searchPhrase: String) {
        val currentSections = when (val currentState = state) {
            is State.Presenting -> currentState.sections
            is State.PresentingSearchResults -> currentState.sections
            else -> return
        }

        // The search term is trimmed for the query, but the untrimmed phrase is stored in the
        // result state.
        val parameters = mutableMapOf<String, Any>("SEARCH_TERM" to searchPhrase.trim())
        parameters.putAll(context)

        // Filter to only client-side sections with search filters for local search
        var clientsSections = currentSections.filter { section ->
            section.itemCacheSource == DcvListSection.DiscoveryCacheSource.CLIENT &&
            section.searchFilter?.isNotEmpty() == true
        }

        viewModelScope.launch {
            clientsSections = clientsSections.map { queryClientItems(it, parameters) }
            val validatedSelections = selectedItems.mapNotNull { it.actualObject }
            // Rechecked after the queries because the user may have left the presenting states
            // while they ran.
            if (state is State.Presenting || state is State.PresentingSearchResults) {
                state = State.PresentingSearchResults(searchPhrase, clientsSections, validatedSelections)
            }
        }
    }

    /**
     * Stores the selection by id in every state, but publishes it only in Presenting. Other states
     * pick it up when they next build a Presenting state.
     */
    fun selectItems(items: List<Discoverable>) {
        this.selectedItems.clear()
        this.selectedItems.addAll(items.map { OMReference(it.id, ConcreteDiscoverable::class.java) })

        if (state is State.Presenting) {
            val currentSections = (state as State.Presenting).sections
            state = State.Presenting(currentSections, items)
        }
    }

    /**
     * Unlike selectItems, the state gets only the references that resolve, while all ids are still
     * stored.
     */
    fun selectItemIds(itemIds: List<OMReference<ConcreteDiscoverable>>) {
        this.selectedItems.clear()
        this.selectedItems.addAll(itemIds)

        if (state is State.Presenting) {
            val currentSections = (state as State.Presenting).sections
            val items = itemIds.mapNotNull { it.actualObject }
            state = State.Presenting(currentSections, items)
        }
    }

    fun showDetail(item: Discoverable, section: DcvListSection) {
        val currentSections = when (val currentState = state) {
            is State.Presenting -> currentState.sections
            is State.PresentingSearchResults -> currentState.sections
            is State.ShowingDetail -> {
                // If already showing detail for the same item, do nothing
                if (currentState.discoverable.id != item.id || currentState.section.id != section.id) {
                    state = State.ShowingDetail(item, section, currentState.sections)
                }
                return
            }
            else -> return
        }

        state = State.ShowingDetail(item, section, currentSections)
    }

    fun hasNextPage(): Boolean {
        return infiniteScrollQuery?.hasNextPage ?: false
    }

    /**
     * Pages only from Presenting. In PresentingSearchResults or other states the call returns
     * without fetching.
     */
    fun nextPage() {
        val query = infiniteScrollQuery ?: return
        if (!hasNextPage()) return

        val currentState = state
        if (currentState !is State.Presenting) return

        val currentSections = currentState.sections
        // The scroll section must still be the last one shown. If a refresh changed the sections,
        // paging stops here.
        val currentInfiniteScrollSection = currentSections.lastOrNull()?.takeIf { section ->
            section.id == infiniteScrollSection?.id
        }

        // If no valid infinite scroll section found, just keep current state
        if (currentInfiniteScrollSection == null) {
            state = State.Presenting(currentSections, currentState.selectedItems)
            return
        }

        query.nextResults { queryError ->
            if (queryError != null) {
                fail(queryError)
            } else {
                // The section is changed in place with the query's current result list, and a new
                // Presenting is then built from whatever state exists when the callback runs.
                currentInfiniteScrollSection.cachedItemCount = query.results.size
                currentInfiniteScrollSection.cachedItems = query.results.map { item ->
                    OMReference(item.id, ConcreteDiscoverable::class.java)
                }.toMutableList()

                val latestState = state
                if (latestState is State.Presenting) {
                    state = State.Presenting(latestState.sections, latestState.selectedItems)
                }
            }
        }
    }

    /**
     * Presenting and search results publish themselves again. Error and detail return to plain
     * Presenting, so a search shown before the detail is not restored.
     */
    fun back() {
        when (val currentState = state) {
            is State.Presenting -> {
                state = State.Presenting(currentState.sections, currentState.selectedItems)
            }
            is State.PresentingSearchResults -> {
                state = State.PresentingSearchResults(currentState.searchPhrase, currentState.sections, currentState.selectedItems)
            }
            is State.ShowingError -> {
                val validatedSelections = selectedItems.mapNotNull { it.actualObject }
                state = State.Presenting(currentState.sections, validatedSelections)
            }
            is State.ShowingDetail -> {
                val validatedSelections = selectedItems.mapNotNull { it.actualObject }
                state = State.Presenting(currentState.sections, validatedSelections)
            }
            else -> {}
        }
    }

    /**
     * Start, ShowingDetail and Completed cannot be dismissed directly; from detail, back() is
     * needed first.
     */
    fun dismiss() {
        when (state) {
            is State.Loading,
            is State.Presenting,
            is State.PresentingSearchResults,
            is State.ShowingError -> {
                state = State.Completed
            }
            else -> {}
        }
    }
}

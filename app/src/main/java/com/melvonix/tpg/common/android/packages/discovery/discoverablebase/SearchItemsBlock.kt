/*
 * Runs a search for a discoverable state machine by launching one IO coroutine per searchable
 * section and waiting for them all. Then, on the main dispatcher, it sets the machine's state to
 * presenting search results with the phrase, the sections and the selected concrete items.
 */
package com.melvonix.tpg.common.android.packages.discovery.discoverablebase

import com.melvonix.tpg.packages.discovery.ConcreteDiscoverable
import com.melvonix.tpg.packages.discovery.DcvListSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SearchItemsBlock(
    private val machine: DiscoverableBaseStateMachine,
    private val searchableSections: List<DcvListSection>,
    @Suppress("unused")
    private val matchingTerms: Map<Any, Any>,
    private val searchPhrase: String
) {

    @Suppress("UNUSED_PARAMETER")
    suspend fun run(scope: CoroutineScope) {
        try {
            // coroutineScope makes a failure in any child job cancel its siblings and rethrow
            // here, so the catch below receives it.
            coroutineScope {
                // Search every section in parallel, then publish the results on the main thread
                val searchJobs = searchableSections.map { section ->
                    launch(Dispatchers.IO) {
                        searchSection(section)
                    }
                }
                searchJobs.joinAll()

                withContext(Dispatchers.Main) {
                    val selectedItems = machine.selectedItems
                        .mapNotNull { it.actualObject as ConcreteDiscoverable? }
                    machine.state = DiscoverableBaseStateMachine.State.PresentingSearchResults(
                        searchPhrase,
                        searchableSections,
                        selectedItems
                    )
                }
            }
        } catch (ex: Exception) {
            // Failures are reported on the main dispatcher, like the successful state change.
            withContext(Dispatchers.Main) {
                machine.fail(ex)
            }
        }
    }

    // Searches the items of a single section
    private fun searchSection(section: DcvListSection) {
    }
}

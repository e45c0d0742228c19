/*
 * Queries a section's client items with the matching terms, then on the main thread shows search
 * results for the phrase.
 */
package com.melvonix.tpg.common.android.packages.discovery.discoverablebase

import com.melvonix.tpg.packages.discovery.ConcreteDiscoverable
import com.melvonix.tpg.packages.discovery.DcvListSection
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DiscoverableBaseStateMachine.searchItemsLambda(
  section: DcvListSection,
  matchingTerms: MutableMap<String, Any>,
  searchPhrase: String,
  searchableSections: Ref.ObjectRef<List<DcvListSection>>,
) {
  // Nothing catches here, so a query exception propagates to the caller and this function leaves
  // the state unchanged.
  queryClientItems(section, matchingTerms)

  withContext(Dispatchers.Main) {
    setState(
      DiscoverableBaseStateMachine.State.PresentingSearchResults(
        searchPhrase,
        searchableSections.element,
        selectedItems
          .mapNotNull { omRef ->
            omRef.actualObject as ConcreteDiscoverable?
          }
      )
    )
  }
}

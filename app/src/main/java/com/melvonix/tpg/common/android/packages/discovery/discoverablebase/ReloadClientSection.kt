/*
 * Runs the client query for one section, then reports on the main thread either the failure or
 * success with the shared section list.
 */
package com.melvonix.tpg.common.android.packages.discovery.discoverablebase

import com.melvonix.tpg.packages.discovery.DcvListSection
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DiscoverableBaseStateMachine.reloadClientSection(
  section: DcvListSection,
  sections: Ref.ObjectRef<List<DcvListSection>>,
) {
  try {
    queryClientItems(section)
  } catch (tpgError: Exception) {
    withContext(Dispatchers.Main) {
      this@reloadClientSection.fail(tpgError)
    }
    // Returning here keeps success from being reported after a failed query.
    return
  }

  // An exception thrown by success itself is also routed to fail.
  try {
    withContext(Dispatchers.Main) {
      this@reloadClientSection.success(sections.element)
    }
  } catch (error: Exception) {
    withContext(Dispatchers.Main) {
      this@reloadClientSection.fail(error)
    }
  }
}

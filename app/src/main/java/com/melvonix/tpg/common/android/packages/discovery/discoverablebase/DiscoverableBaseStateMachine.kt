package com.melvonix.tpg.common.android.packages.discovery.discoverablebase

import com.melvonix.tpg.packages.discovery.DcvListSection
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DiscoverableBaseStateMachine : ProfileDataStateMachine {

    private suspend fun loadClientItems(
        sections: List<DcvListSection>
    ) = withContext(Dispatchers.IO) {
        try {
            // A failing query cancels the sibling launches and rethrows here, so fail runs once,
            // possibly after some per-section success calls.
            coroutineScope {
                sections.map { section ->
                    launch(Dispatchers.IO) {
                        // Other cache sources load nothing but still report success.
                        when (section.itemCacheSource) {
                            DcvListSection.DiscoveryCacheSource.CLIENT -> queryClientItems(section)
                            DcvListSection.DiscoveryCacheSource.SERVER -> queryServerItems(section)
                            else -> {}
                        }

                        // notify success once this section is loaded
                        withContext(Dispatchers.Main) {
                            // Runs after each section finishes, so with N sections success fires N
                            // times here plus once after joinAll. An empty list gets only the
                            // final call.
                            success(sections)
                        }
                    }
                }.joinAll()

                withContext(Dispatchers.Main) {
                    success(sections) // notify success
                }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                fail(e) // notify error
            }
        }
    }

    private suspend fun queryClientItems(
        section: DcvListSection,
        matchingTerms: Map<String, Any>? = null,
    ) = suspendCoroutine<DcvListSection> { continuation ->
        fetchClientItems(section, matchingTerms) { error: Exception? ->
            if (error != null) {
                // The callback must fire exactly once, since a second resume throws
                // IllegalStateException.
                continuation.resumeWithException(error)
            } else {
                continuation.resume(section)
            }
        }
    }

    private suspend fun queryServerItems(
        section: DcvListSection
    ) = suspendCoroutine<DcvListSection> { continuation ->
        section.fetchServerItems { error: Exception? ->
            if (error != null) {
                continuation.resumeWithException(error)
            } else {
                continuation.resume(section)
            }
        }
    }

}

/*
 * Hosts a discovery fragment set to the transporter-ratings slug and reads its texts once it
 * reaches Presenting. The fragment passes the transporter id through the state machine's context.
 * The assertions check the summary header, the review bodies, and the submitter suffix on each
 * dated cell.
 */
package com.melvonix.tpg.common.android.view.srrrating

import android.os.Bundle
import com.melvonix.tpg.common.android.Caller
import com.melvonix.tpg.common.android.packages.discovery.discoverablebase.DiscoverableBaseFragment
import com.melvonix.tpg.common.android.packages.discovery.discoverablebase.DiscoverableBaseStateMachine.State
import com.melvonix.tpg.common.android.shownTexts
import com.melvonix.tpg.driver.android.AppHost
import com.melvonix.tpg.driver.android.DriverAppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A transporter's ratings as a caller lists them: the "transporter-ratings" discovery, its summary header and rating cells. */
@RunWith(RobolectricTestRunner::class)
class RatingsTest : DriverAppTest() {

    class RatingsFragment : DiscoverableBaseFragment() {
        override var discoverySlug: String? = "transporter-ratings"

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The transporter id goes into the state machine's context under the TRANSPORTER key
            // only after the base class's onCreate has run.
            stateMachine.context["TRANSPORTER"] = TRANSPORTER
        }
    }

    @Test
    fun ratingsShowTheirSummaryAndEachReviewWithItsSubmitter() {
        Caller.signIn()
        val ratings = Caller.host(RatingsFragment())
        // Texts are read only after the state machine reaches Presenting; before that point the
        // list may not be filled yet.
        assertTrue(AppHost.waitFor { ratings.stateMachine.state is State.Presenting })

        val texts = shownTexts(ratings.requireView())
        assertEquals(listOf("Customer ratings", "4.7", "3 Ratings"), texts.take(3))
        // Review bodies are picked as texts that end with a period and contain no |, which leaves
        // out the dated cell lines.
        assertEquals(listOf("Careful with the sofa, on time.", "Good, a little late."), texts.filter { it.endsWith(".") && !it.contains("|") })
        // Each shown cell names the customer who submitted it, after its date
        val dated = texts.filter { it.contains(" | ") }
        assertTrue(dated.isNotEmpty() && dated.all { it.endsWith(" | Tan Mei Ling") })
    }

    companion object {
        const val TRANSPORTER = "9623d7cf-a9ae-4a34-a544-99c7001d9a88"
    }
}

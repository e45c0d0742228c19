package com.melvonix.tpg.common.android.packages.discovery

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.tpg.common.android.Caller
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.packages.discovery.discoverablebase.DiscoverableBaseFragment
import com.melvonix.tpg.common.android.packages.discovery.discoverablebase.DiscoverableBaseStateMachine.State
import com.melvonix.tpg.common.android.shownTexts
import com.melvonix.tpg.driver.android.AppHost
import com.melvonix.tpg.driver.android.DriverAppTest
import com.melvonix.tpg.packages.discovery.DcvDiscoveryLink
import com.melvonix.tpg.packages.discovery.DcvListSection
import com.melvonix.tpg.packages.discovery.Discoverable
import com.melvonix.tpg.packages.discovery.actualDiscoverable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A caller's home screen built on DiscoverableBaseFragment: the "home" discovery's sections from the gateway. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryHomeTest : DriverAppTest() {

    class HomeFragment : DiscoverableBaseFragment() {
        override var discoverySlug: String? = "home"
        var selected: Discoverable? = null

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            setupSearchView()
        }

        override fun showDetail(item: Discoverable, section: DcvListSection) {
            selected = item
        }
    }

    /** Each shown section's title and its items' titles, resolved as the list resolves them. */
    private fun HomeFragment.titles() = when (val state = stateMachine.state) {
        is State.Presenting -> state.sections
        is State.PresentingSearchResults -> state.sections
        else -> null
    }?.map { section -> section.title to section.cachedItems.map { (section.itemType.actualDiscoverable(it) as DcvDiscoveryLink).title } }

    @Test
    fun homeShowsItsSectionsPagesSearchesAndSelects() {
        Caller.signIn()
        val home = Caller.host(HomeFragment())
        val list = home.requireView().findViewById<RecyclerView>(R.id.recyclerView)

        // Sections in their sequence: four services, then the first page of ten guides
        assertTrue(AppHost.waitFor { home.stateMachine.state is State.Presenting })
        assertTrue(shownTexts(list).containsAll(listOf("Services", "Book a lorry", "My quotations", "Track a parcel", "Wallet", "Guides")))
        assertEquals(listOf("Services", "Guides"), home.titles()!!.map { it.first })
        assertEquals(10, home.titles()!![1].second.size)

        // Scrolling to the end of the list fetches the next page of guides
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        assertTrue(AppHost.waitFor { home.titles()!![1].second.size == 12 })
        assertEquals("Refunds", home.titles()!![1].second.last())

        // Typing a search term searches the searchable section
        home.requireView().findViewById<androidx.appcompat.widget.SearchView>(R.id.searchView).setQuery("pack", false)
        assertTrue(AppHost.waitFor { home.stateMachine.state is State.PresentingSearchResults })
        assertEquals(listOf("Guides" to listOf("Packing boxes")), home.titles())

        // Tapping the result hands it to the caller
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { shownTexts(it).contains("Packing boxes") }
        row.performClick()
        assertTrue(AppHost.waitFor { home.selected != null })
        assertEquals("https://help.example/packing-boxes", (home.selected as DcvDiscoveryLink).linkUrl)
    }
}

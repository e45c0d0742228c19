/*
 * Shows the driver's dispatch orders in two tabs, assigned and completed, under a toolbar titled
 * with the driver profile name, and opens the profile menu from the toolbar's account action. A
 * small state machine kept as a ViewModel decides the navigation. The account click only asks it
 * to show the profile menu, and the fragment navigates when it observes ShowingProfileMenu.
 * onStart moves the machine to Presenting, from Start on first display or from ShowingProfileMenu
 * after returning from the profile menu, so the account action works again.
 */
package com.melvonix.tpg.driver.android.feature.tpgdispatchorder.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.viewpager.widget.ViewPager
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder
import com.melvonix.tpg.domain.profiles.tpgDriverProfile
import com.melvonix.tpg.driver.android.R
import com.melvonix.tpg.driver.android.feature.tpgdispatchorder.list.TpgDispatchOrderListFragment
import com.google.android.material.tabs.TabLayout

class TpgDispatchOrderListMenuFragment: Fragment(), Observer<TpgDispatchOrderListMenuStateMachine.State> {
    /**
     * Created on first access, which also registers this fragment as observer with itself as
     * lifecycle owner. ViewModelProvider keeps the instance in the fragment's ViewModelStore, so
     * its state outlives view recreation.
     */
    private val stateMachine: TpgDispatchOrderListMenuStateMachine by lazy {
        val output = ViewModelProvider(this).get(TpgDispatchOrderListMenuStateMachine::class.java)
        output.observe(this, this)
        output
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_tpg_dispatch_order_list_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // set menu
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_driver)

        // configure nav title
        OMUniverse.shared().currentUser?.user?.tpgDriverProfile?.let { profile ->
            requireView().findViewById<Toolbar>(R.id.toolbar).title = profile.name
        }

        // configure toolbar
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.action_account -> {
                    // Only requests the change, which is ignored unless the machine is in
                    // Presenting; the actual navigation happens in onChanged.
                    stateMachine.showProfileMenu()
                    true
                }
                else -> {
                    // Returning false leaves every other menu item unhandled by this listener.
                    false
                }
            }
        }

        // setup view pager
        requireView().findViewById<ViewPager>(R.id.viewPager).apply {
            // childFragmentManager makes the tab fragments children of this fragment rather than
            // of the activity.
            adapter = ResourcesPagerAdapter(childFragmentManager)
        }

        // setup tabs
        requireView().findViewById<TabLayout>(R.id.tabLayout).apply {
            setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))
        }
    }

    override fun onStart() {
        super.onStart()

        // On first start, Start becomes Presenting. When coming back from the profile menu,
        // ShowingProfileMenu becomes Presenting. In any other state back() leaves the state as it
        // is.
        when(stateMachine.state) {
            is TpgDispatchOrderListMenuStateMachine.State.Start -> {
                stateMachine.start()
            }
            else -> {
                stateMachine.back()
            }
        }
    }

    /**
     * Returns early when the fragment is detached from an activity. Of all states, only
     * ShowingProfileMenu triggers navigation.
     */
    override fun onChanged(state: TpgDispatchOrderListMenuStateMachine.State) {
        (activity ?: return).apply {
            when(state) {
                is TpgDispatchOrderListMenuStateMachine.State.Start,
                is TpgDispatchOrderListMenuStateMachine.State.Presenting -> {
                    // no-op
                }
                is TpgDispatchOrderListMenuStateMachine.State.ShowingProfileMenu -> {
                    TpgDispatchOrderListMenuFragmentDirections.actionTpgDispatchOrderListMenuFragmentToTpgDriverProfileMenuFragment().also { directions ->
                        Navigation.findNavController(requireView()).navigate(directions)
                    }
                }
                is TpgDispatchOrderListMenuStateMachine.State.Completed -> {
                    /* no-op */
                }
            }
        }
    }

    class ResourcesPagerAdapter(fragmentManager: FragmentManager): FragmentPagerAdapter(fragmentManager) {
        /**
         * Order matters: index 0 holds assigned orders and index 1 completed ones, matching the
         * titles in getPageTitle. Both fragments are created once, together with the adapter.
         */
        private val childFragments: List<Fragment> = listOf(
            TpgDispatchOrderListFragment.newInstance(TpgDispatchOrder.DispatchStatus.Assigned),
            TpgDispatchOrderListFragment.newInstance(TpgDispatchOrder.DispatchStatus.Completed),
        )

        override fun getItem(position: Int): Fragment {
            return childFragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Titles are tied to positions, so reordering childFragments needs this mapping
            // changed too. Any position past 1 gets an empty title.
            return when(position) {
                0 -> {
                    "Today"
                }
                1 -> {
                    "Completed"
                }
                else -> {
                    ""
                }
            }
        }

        override fun getCount(): Int {
            return childFragments.size
        }
    }
}

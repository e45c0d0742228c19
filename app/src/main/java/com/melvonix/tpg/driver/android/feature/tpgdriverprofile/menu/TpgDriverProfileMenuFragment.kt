/*
 * Shows the signed-in driver's profile with change-password and logout actions, and drives every
 * screen change through an observed state machine kept as a ViewModel. onCreate captures a
 * reference to the current driver profile. onStart installs the back handler and then either
 * triggers the profile load on first start or calls back() when returning. onChanged turns each
 * state into a loading indicator, an error, the profile display, or navigation. Clicks and the
 * back button only call into the state machine, and the resulting navigation happens once the new
 * state is observed.
 */
package com.melvonix.tpg.driver.android.feature.tpgdriverprofile.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.common.android.popFragmentStack
import com.melvonix.tpg.common.android.showAlert
import com.melvonix.tpg.common.android.showError
import com.melvonix.tpg.common.android.showLoading
import com.melvonix.tpg.common.android.view.tpgdriverprofile.TpgDriverProfileView
import com.melvonix.tpg.domain.profiles.TpgDriverProfile
import com.melvonix.tpg.domain.profiles.tpgDriverProfile
import com.melvonix.tpg.driver.android.DriverMainFragmentDirections
import com.melvonix.tpg.driver.android.R

class TpgDriverProfileMenuFragment: Fragment(), Observer<TpgDriverProfileMenuStateMachine.State> {
    /**
     * Set only when a driver profile exists at creation. Without one, onStart skips the
     * profile load.
     */
    private lateinit var tpgDriverProfileId: OMReference<TpgDriverProfile>
    /**
     * Kept so that onStart can remove the previous callback before adding a new one, which leaves
     * a single back handler across repeated starts.
     */
    private var backPressedCallback: OnBackPressedCallback? = null
    /**
     * Created on first access, which also registers this fragment as observer with itself as
     * lifecycle owner; its state survives view recreation in the ViewModelStore.
     */
    private val stateMachine: TpgDriverProfileMenuStateMachine by lazy {
        val output = ViewModelProvider(this).get(TpgDriverProfileMenuStateMachine::class.java)
        output.observe(this, this)
        output
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val profile = OMUniverse.shared().currentUser?.user?.tpgDriverProfile

        if (profile != null) {
            tpgDriverProfileId = OMReference(profile)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_tpg_driver_profile_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationOnClickListener {
                // Toolbar navigation and the system back button both end in dismiss(). Only the
                // back handler in onStart also ignores presses while loading or logging out.
                stateMachine.dismiss()
            }
        }

        requireView().findViewById<Button>(R.id.changePasswordButton).apply {
            setOnClickListener {
                stateMachine.showChangePassword()
            }
        }

        requireView().findViewById<Button>(R.id.logoutButton).apply {
            setOnClickListener {
                confirmLogout()
            }
        }
    }

    override fun onStart() {
        super.onStart()

        backPressedCallback?.remove()
        // Registered with this fragment as lifecycle owner, so the dispatcher only invokes it
        // while the fragment is started and drops it once the fragment is destroyed.
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when (stateMachine.state) {
                    is TpgDriverProfileMenuStateMachine.State.Loading,
                    is TpgDriverProfileMenuStateMachine.State.LoggingOut -> {
                        // don't respond to back button
                    }
                    else -> {
                        stateMachine.dismiss()
                    }
                }
            }
        }.also { requireActivity().onBackPressedDispatcher.addCallback(this, it) }

        // With no profile reference the machine stays in Start and nothing loads. Any other state,
        // such as on return from the change-password screen, gets back().
        when(stateMachine.state) {
            is TpgDriverProfileMenuStateMachine.State.Start -> {
                if (::tpgDriverProfileId.isInitialized) {
                    stateMachine.refresh(tpgDriverProfileId)
                }
            }
            else -> {
                stateMachine.back()
            }
        }
    }

    override fun onChanged(state: TpgDriverProfileMenuStateMachine.State) {
        (activity ?: return).apply {
            // Runs for every observed state, Start included, before the branch for that state.
            popFragmentStack()
            when(state) {
                is TpgDriverProfileMenuStateMachine.State.Start -> {
                    // no-op
                }
                is TpgDriverProfileMenuStateMachine.State.Presenting -> {
                    state.item.also { item ->
                        display(item)
                    }
                }
                is TpgDriverProfileMenuStateMachine.State.LoggingOut,
                is TpgDriverProfileMenuStateMachine.State.Loading -> {
                    // Loading and logging out share the same loading UI, and the back handler
                    // ignores presses in both.
                    showLoading()
                }
                is TpgDriverProfileMenuStateMachine.State.ShowingError -> {
                    showError(state.error)
                }
                is TpgDriverProfileMenuStateMachine.State.ShowingChangePassword -> {
                    TpgDriverProfileMenuFragmentDirections.actionTpgDriverProfileMenuFragmentToDriverIdentityUpdatePasswordFragment().also { directions ->
                        Navigation.findNavController(requireView()).navigate(directions)
                    }
                }
                is TpgDriverProfileMenuStateMachine.State.Completed -> {
                    // A current user whose isAuthenticated is true or null counts as still signed
                    // in, so the menu simply navigates up. A missing user, or isAuthenticated
                    // equal to false, takes the else branch to the start screen; for example,
                    // currentUser null goes there.
                    if (OMUniverse.shared().currentUser != null && OMUniverse.shared().currentUser?.isAuthenticated != false) {
                        Navigation.findNavController(requireView()).navigateUp()
                    } else {
                        // Uses the activity's controller for driverContainer rather than this
                        // fragment's own, since the action to the start screen is defined from
                        // DriverMainFragment.
                        Navigation.findNavController(this, R.id.driverContainer).apply {
                            navigate(DriverMainFragmentDirections.actionDriverMainFragmentToStartFragment())
                        }
                    }
                }
            }
        }
    }

    private fun display(item: TpgDriverProfile) {
        // The ?. call skips configuration if the layout has no profile view. The verification
        // status text is hidden whenever a profile is displayed.
        requireView().findViewById<TpgDriverProfileView>(R.id.tpgDriverProfileView)?.also { profileView ->
            profileView.configure(item)
        }

        requireView().findViewById<TextView>(R.id.verificationStatusTextView).apply {
            visibility = View.GONE
        }
    }

    private fun confirmLogout() {
        // Logout starts only from the positive button. Cancel has no action here, so the state
        // stays unchanged.
        showAlert(
            title = "Log Out",
            message = "Are you sure you want to log out?",
            positiveButtonTitle = "Log Out",
            positiveButtonAction = {
                stateMachine.logout()
            },
            negativeButtonTitle = "Cancel"
        )
    }
}

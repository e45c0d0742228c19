/*
 * Drives the start screen from StartStateMachine states: it restores the session, shows progress
 * or error text, and navigates to either the driver main screen or the auth menu. onStart begins
 * the flow by calling restoreSession while the machine is still in Start, and back otherwise. Each
 * state change arrives in onChanged, which hides the progress bar, message and retry button, then
 * shows only what the new state needs. Presenting picks the destination from the current
 * OMUniverse user. An unsupported profile leads to a forced logout, and the logout callback
 * restarts the session restore.
 */
package com.melvonix.tpg.driver.android.feature.start

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.common.android.popFragmentStack
import com.melvonix.tpg.common.android.showLoading
import com.melvonix.tpg.domain.profiles.tpgDriverProfile
import com.melvonix.tpg.driver.android.R

class StartFragment: Fragment(), Observer<StartStateMachine.State> {

    // region Properties
    // Internal

    internal val stateMachine: StartStateMachine by lazy {
        // The ViewModel is scoped to this fragment, and the observer is registered on the first
        // access to stateMachine, which happens in onStart; a recreated fragment instance re-runs
        // this lazy block and registers itself again.
        ViewModelProvider(this)[StartStateMachine::class.java].apply {
            observe(this@StartFragment, this@StartFragment)
        }
    }

    // Public
    // endregion

    // region Life Cycle

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_start, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.retryButton).setOnClickListener {
            stateMachine.retry()
        }
    }

    override fun onStart() {
        super.onStart()
        // Only the Start state triggers restoreSession; any other state goes to back, so a restore
        // runs again only when promptLogout's callback calls it.
        if (stateMachine.state == StartStateMachine.State.Start) {
            stateMachine.restoreSession()
        }
        else {
            stateMachine.back()
        }
    }
    // endregion

    // region View Model

    override fun onChanged(state: StartStateMachine.State) {
        // Updates that arrive while there is no view are dropped before popFragmentStack or any
        // widget access; the captured view is later used to find the NavController.
        val view = this.view ?: return; popFragmentStack()
        // All three widgets are hidden first so each branch turns on only what its state needs;
        // Start and Completed leave everything hidden.
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.messageTextView).visibility = View.GONE
        requireView().findViewById<Button>(R.id.retryButton).visibility = View.GONE
        if (state is StartStateMachine.State.Start) return
        if (state is StartStateMachine.State.LoadingSession) {
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.messageTextView).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.messageTextView).text = "Restoring session..."
        }
        else if (state is StartStateMachine.State.LoadingProfile) {
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.messageTextView).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.messageTextView).text = "Loading Driver profile..."
        }
        else if (state is StartStateMachine.State.Presenting) {
            val currentUser = OMUniverse.shared().currentUser
            // hasProfile is true only for a non-null, authenticated current user whose user has a
            // tpgDriverProfile; for example, an authenticated user with a null profile goes to
            // showAuthMenu.
            var hasProfile = false
            if (currentUser != null && currentUser.isAuthenticated) {
                val tpgDriverProfile = OMUniverse.shared().currentUser?.user?.tpgDriverProfile
                if (tpgDriverProfile != null) {
                    hasProfile = true
                }
            }
            if (hasProfile) {
                // No navigation happens here; it is done in the ShowingAuthMenu and ShowingMain
                // branches below.
                stateMachine.showMain()
            }
            else {
                stateMachine.showAuthMenu()
            }
        }
        else if (state is StartStateMachine.State.ShowingAuthMenu) {
            val directions = StartFragmentDirections.actionStartFragmentToAuthMenuFragment()
            Navigation.findNavController(view).navigate(directions)
        }
        else if (state is StartStateMachine.State.ShowingMain) {
            Navigation.findNavController(view).navigate(StartFragmentDirections.actionStartFragmentToDriverMainFragment())
        }
        else if (state is StartStateMachine.State.ShowingError) {
            requireView().findViewById<TextView>(R.id.messageTextView).visibility = View.VISIBLE
            // Shows the error's localizedMessage along with the retry button, whose listener calls
            // stateMachine.retry.
            requireView().findViewById<TextView>(R.id.messageTextView).text = "Error: ${state.error.localizedMessage}"
            requireView().findViewById<Button>(R.id.retryButton).visibility = View.VISIBLE
        }
        else if (state is StartStateMachine.State.ShowingUnsupportedProfileError) {
            promptLogout()
        }
        else if (state is StartStateMachine.State.Completed) {

        }
    }

    private fun promptLogout() {
        // The dialog is not cancelable, so Log Out is its only exit; once logout completes, the
        // stack is popped and restoreSession starts the flow over.
        AlertDialog.Builder(this.requireContext())
            .setTitle("Unsupported Profile")
            .setCancelable(false)
            .setMessage("Only Tumpang Transporters or Drivers should use this app.")
            .setPositiveButton("Log Out") { dialog, _ ->
                dialog.dismiss()
                showLoading()
                OMUniverse.shared().logout {
                    popFragmentStack()
                    stateMachine.restoreSession()
                }
            }
            .show()
    }
    // endregion
}

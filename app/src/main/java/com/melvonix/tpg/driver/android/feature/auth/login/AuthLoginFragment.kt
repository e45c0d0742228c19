/*
 * Runs the phone-and-password login screen by wiring its toolbar, form and buttons to an
 * AuthLoginStateMachine and redrawing the screen from each state the machine publishes. Taps call
 * login, showPasswordReset or retry on the machine. The resulting states come back through
 * onChanged, which shows a loader, error or alert, fills the form, or navigates to another
 * destination. onStart either begins presentation or, when the screen is shown again after leaving
 * it, asks the machine to go back to Presenting.
 */
package com.melvonix.tpg.driver.android.feature.auth.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation

import com.melvonix.tpg.common.android.hideSoftInputKeyboard
import com.melvonix.tpg.common.android.popFragmentStack
import com.melvonix.tpg.common.android.showAlert
import com.melvonix.tpg.common.android.showError
import com.melvonix.tpg.common.android.showLoading
import com.melvonix.tpg.common.android.view.auth.UserpassIdentityForm
import com.melvonix.tpg.driver.android.R

class AuthLoginFragment : Fragment(), Observer<AuthLoginStateMachine.State> {

    /**
     * Built on first access, which also passes this fragment to observe as both owner and
     * observer. ViewModelProvider hands back the same machine for this fragment, so the current
     * state outlives view recreation.
     */
    private val stateMachine by lazy {
        val stateMachine = ViewModelProvider(this).get(AuthLoginStateMachine::class.java)
        stateMachine.observe(this, this)
        stateMachine
    }

    // Override Fragment

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_auth_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar)
                .setNavigationOnClickListener {
                    hideSoftInputKeyboard()
                    Navigation.findNavController(requireView()).navigateUp()
                }

        requireView().findViewById<UserpassIdentityForm>(R.id.userpassIdentityForm)
                .identifierType = UserpassIdentityForm.IdentifierType.PHONE

        requireView().findViewById<Button>(R.id.loginButton)
                .setOnClickListener {
                    hideSoftInputKeyboard()
                    login()
                }

        requireView().findViewById<Button>(R.id.forgotPasswordButton)
                .setOnClickListener {
                    hideSoftInputKeyboard()
                    // Null means the reset screen gets no prefilled identity. The machine only
                    // accepts this call while in Presenting.
                    stateMachine.showPasswordReset(null)
                }
    }

    override fun onStart() {
        super.onStart()

        // Only a machine still in Start is presented. Any other state, such as
        // ShowingPasswordReset after returning from the reset screen, goes to retry. retry resets
        // ShowingError and ShowingPasswordReset to an empty Presenting and ignores every other
        // state.
        if (stateMachine.state is AuthLoginStateMachine.State.Start)
            stateMachine.present()
        else
            stateMachine.retry(null)
    }

    // Implement Observer

    override fun onChanged(state: AuthLoginStateMachine.State?) {
        // States that arrive while no view exists are dropped.
        val view = view ?: return
        // Called for every state, including Start and Completed, before the branch for that state
        // runs.
        popFragmentStack()

        when (state) {
            is AuthLoginStateMachine.State.Presenting -> {
                requireView().findViewById<UserpassIdentityForm>(R.id.userpassIdentityForm)
                        .configure(state.identity)
            }

            AuthLoginStateMachine.State.LoggingIn,
            AuthLoginStateMachine.State.LoggingOut -> showLoading()

            is AuthLoginStateMachine.State.ShowingError -> {
                showError(state.error) {
                    // Retrying passes the failed identity back, so Presenting refills the form
                    // with it.
                    stateMachine.retry(state.identity)
                }
            }

            is AuthLoginStateMachine.State.ShowingInvalidProfile -> {
                showAlert(
                        title = "Unsupported Profile",
                        message = state.error.localizedMessage,
                        positiveButtonTitle = "Log Out",
                        positiveButtonAction = { stateMachine.logout() }
                )
            }


            is AuthLoginStateMachine.State.ShowingVerification -> {
                val action = AuthLoginFragmentDirections.actionAuthLoginFragmentToIdentityVerificationFragment(
                        state.identity.id.toString()
                )
                // The verification destination receives only the identity id, as a string.
                Navigation.findNavController(view).navigate(action)
            }

            is AuthLoginStateMachine.State.ShowingPasswordReset -> {
                val action = AuthLoginFragmentDirections.actionAuthLoginFragmentToIdentityRequestResetFragment(
                        null
                )
                Navigation.findNavController(view).navigate(action)
            }

            is AuthLoginStateMachine.State.Completed -> {
                val action = AuthLoginFragmentDirections.actionAuthLoginFragmentToStartFragment()
                Navigation.findNavController(view).navigate(action)
            }
            else -> {}
        }
    }

    // Helpers

    private fun login() {
        // An invalid form stops here. A null model is also skipped, so neither case changes the
        // machine's state.
        if (!requireView().findViewById<UserpassIdentityForm>(R.id.userpassIdentityForm).isValid())
            return

        val identity = requireView().findViewById<UserpassIdentityForm>(R.id.userpassIdentityForm)
                .model()
        if (identity != null)
            stateMachine.login(identity)
    }
}

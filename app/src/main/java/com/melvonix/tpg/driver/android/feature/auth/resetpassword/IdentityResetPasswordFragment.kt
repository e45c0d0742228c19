/*
 * Hosts the reset-password screen and renders the states of a view-model-scoped
 * IdentityResetPasswordStateMachine. onCreate turns the navigation argument into an identity
 * reference, and onStart either presents the machine with that identity or retries. The two
 * buttons send the form's model to reset and ask for a new code. onChanged renders each state it
 * receives: it configures the form, shows loading, shows an error whose action retries, or opens a
 * completion dialog that navigates to login.
 */
package com.melvonix.tpg.driver.android.feature.auth.resetpassword

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.tpg.common.android.hideSoftInputKeyboard
import com.melvonix.tpg.common.android.popFragmentStack
import com.melvonix.tpg.common.android.showError
import com.melvonix.tpg.common.android.showLoading
import com.melvonix.tpg.common.android.view.auth.ResetPasswordForm
import com.melvonix.tpg.common.android.view.enableAfterCountDown
import com.melvonix.tpg.driver.android.R
import com.melvonix.tpg.driver.android.feature.auth.resetpassword.IdentityResetPasswordStateMachine.State
import java.util.UUID

class IdentityResetPasswordFragment : Fragment(), Observer<State> {

    /**
     * Stays null when there are no arguments or no reference in them, in which case present
     * receives null and requestResetCode sends nothing.
     */
    private var identity: OMReference<Identity>? = null

    /**
     * The first access, in onStart, gets the machine from ViewModelProvider so it outlives
     * configuration changes, and registers this fragment as the observer, with the fragment itself
     * as lifecycle owner.
     */
    private val stateMachine: IdentityResetPasswordStateMachine by lazy {
        ViewModelProvider(this).get(IdentityResetPasswordStateMachine::class.java).also {
            it.observe(this, this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        identity = arguments?.let {
            val args = IdentityResetPasswordFragmentArgs.fromBundle(it)
            val identityReference = args.identityReference ?: return@let null
            // UUID.fromString throws IllegalArgumentException for a malformed reference, so a bad
            // argument fails here in onCreate.
            val identityID = UUID.fromString(identityReference)
            return@let OMReference(identityID, Identity::class.java)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_identity_reset_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.resetPasswordButton).apply {
            setOnClickListener {
                changePassword()
            }
        }

        requireView().findViewById<Button>(R.id.requestCodeButton).apply {
            setOnClickListener {
                requestResetCode()
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Only a machine still in Start is presented. On every later start, such as after a
        // configuration change that kept the view model, retry is called instead.
        if (stateMachine.state is State.Start) {
            stateMachine.present(identity?.actualObject)
        } else {
            stateMachine.retry()
        }
    }

    private fun changePassword() {
        val form = requireView().findViewById<ResetPasswordForm>(R.id.resetPasswordForm)

        // An invalid form stops here, before the keyboard is hidden or anything is sent.
        if (!form.isValid()) {
            return
        }

        hideSoftInputKeyboard()

        // When model() returns null, no reset is requested and the screen stays as it is.
        requireView().findViewById<ResetPasswordForm>(R.id.resetPasswordForm).model()?.let { identity ->
            stateMachine.reset(identity)
        }
    }

    override fun onChanged(state: State) {
        // Returns without rendering, and without popping, when the fragment currently has no view.
        val view = view ?: return

        popFragmentStack()

        when (state) {
            is State.Start -> return

            is State.Presenting -> {
                requireView().findViewById<ResetPasswordForm>(R.id.resetPasswordForm).configure(state.identity)
            }

            is State.Loading -> {
                showLoading()
            }

            is State.ShowingError -> {
                showError(state.error) {
                    stateMachine.retry()
                }
            }

            is State.Completed -> {
                // The dialog cannot be cancelled, so the only way out is OK, which dismisses it
                // and navigates to the login screen.
                AlertDialog.Builder(view.context).setCancelable(false)
                    .setTitle("Password Updated")
                    .setMessage("Password changed successfully. Please log in using your new password in your next login.")
                    .setPositiveButton(android.R.string.ok) { dialogInterface, _ ->
                        dialogInterface.dismiss()

                        val action =
                            IdentityResetPasswordFragmentDirections.actionIdentityResetPasswordFragmentToAuthLoginFragment()
                        Navigation.findNavController(view).navigate(action)
                    }
                    .show()
            }
        }

    }

    private fun requestResetCode() {
        val button = requireView().findViewById<Button>(R.id.requestCodeButton)

        // The label lambda turns the remaining count into button text, for example 12 gives
        // "Resend Code In 12".
        button.enableAfterCountDown(30) { timeRemaining ->
            "Resend Code In $timeRemaining"
        }

        // The countdown above starts even when the identity reference or its resolved object is
        // null, in which case no code is requested.
        identity?.actualObject?.let {
            stateMachine.requestResetCode(it)
        }
    }
}

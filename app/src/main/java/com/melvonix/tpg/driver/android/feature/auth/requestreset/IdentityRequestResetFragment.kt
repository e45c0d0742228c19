/*
 * Lets a user ask for a password reset by entering a phone-number identifier, with the screen
 * driven by IdentityRequestResetStateMachine. A tap on the reset button validates the form and
 * passes its model to requestReset. The published states then configure the form, show a loading
 * indicator, show an error with retry, or move to the reset-password screen with the identity id.
 * onStart presents from Start and otherwise calls back(null) when the user returns to the screen.
 */
package com.melvonix.tpg.driver.android.feature.auth.requestreset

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
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.tpg.common.android.hideSoftInputKeyboard
import com.melvonix.tpg.common.android.popFragmentStack
import com.melvonix.tpg.common.android.showError
import com.melvonix.tpg.common.android.showLoading
import com.melvonix.tpg.common.android.view.auth.ForgotPasswordForm
import com.melvonix.tpg.driver.android.R
import java.util.UUID

class IdentityRequestResetFragment : Fragment(), Observer<IdentityRequestResetStateMachine.State> {
    /**
     * Set in onCreate only when the identityReference navigation argument is present.
     */
    private var identity: OMReference<Identity>? = null

    private val stateMachine: IdentityRequestResetStateMachine by lazy {
        val stateMachine = ViewModelProvider(this).get(IdentityRequestResetStateMachine::class.java)
        stateMachine.observe(this, this)
        stateMachine
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { bundle ->
            val args = IdentityRequestResetFragmentArgs.fromBundle(bundle)

            // UUID.fromString throws IllegalArgumentException for a string that is not a valid
            // UUID, which would make onCreate fail.
            args.identityReference?.let { identityReference ->
                val uuid = UUID.fromString(identityReference)
                identity = OMReference(uuid, Identity::class.java)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_identity_request_reset, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            Navigation.findNavController(view).navigateUp()
        }

        // The form takes a phone number as its identifier, set before any state configures it.
        requireView().findViewById<ForgotPasswordForm>(R.id.forgotPasswordForm).identifierType = ForgotPasswordForm.IdentifierType.PHONE

        requireView().findViewById<Button>(R.id.resetPasswordButton).setOnClickListener {
            requestReset()
        }
    }

    override fun onStart() {
        super.onStart()

        // Any state other than Start is treated as a return to this screen and is passed to back
        // with no value.
        when (stateMachine.state) {
            is IdentityRequestResetStateMachine.State.Start -> stateMachine.present()
            else -> stateMachine.back(null)
        }
    }

    override fun onChanged(state: IdentityRequestResetStateMachine.State) {
        val view = view ?: return

        popFragmentStack()

        when (state) {
            is IdentityRequestResetStateMachine.State.Start -> {
                // pass
            }
            is IdentityRequestResetStateMachine.State.Presenting -> {
                // The form is configured with null each time Presenting is published.
                requireView().findViewById<ForgotPasswordForm>(R.id.forgotPasswordForm).configure(null)
            }
            is IdentityRequestResetStateMachine.State.Requesting -> {
                // The keyboard is hidden and a loading indicator shown while the state is
                // Requesting.
                hideSoftInputKeyboard()
                showLoading()
            }
            is IdentityRequestResetStateMachine.State.ShowingError -> {
                // The lambda given to showError calls retry on the state machine.
                showError(state.error) {
                    stateMachine.retry()
                }
            }
            is IdentityRequestResetStateMachine.State.ShowingResetPassword -> {
                // The identity id is passed as a string, the same form this screen parses back
                // into a UUID from its own argument.
                Navigation.findNavController(view).navigate(IdentityRequestResetFragmentDirections.actionIdentityRequestResetFragmentToIdentityResetPasswordFragment(state.identity.id.toString()))
            }
            is IdentityRequestResetStateMachine.State.Completed -> {
                // pass
            }
        }
    }

    private fun requestReset() {
        // When the form is invalid, or its model is null, nothing is sent and the state does not
        // change.
        if (requireView().findViewById<ForgotPasswordForm>(R.id.forgotPasswordForm).isValid().not()) {
            return
        }

        val identity = requireView().findViewById<ForgotPasswordForm>(R.id.forgotPasswordForm).model() ?: return

        stateMachine.requestReset(identity)
    }
}

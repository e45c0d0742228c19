/*
 * Shows an identity verification form and passes user actions to a state machine held in a view
 * model, then redraws the screen for each state the machine reports. onCreate turns an optional
 * UUID string argument into an identity reference. onStart asks the machine to present that
 * identity. The verify and request-code buttons call into the machine. onChanged maps each
 * resulting state to the form, a loading indicator, an error with a retry action, or navigation to
 * the start screen.
 */
package com.melvonix.tpg.driver.android.feature.auth.verify

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.tpg.common.android.hideSoftInputKeyboard
import com.melvonix.tpg.common.android.popFragmentStack
import com.melvonix.tpg.common.android.showError
import com.melvonix.tpg.common.android.showLoading
import com.melvonix.tpg.common.android.view.auth.IdentityVerificationForm
import com.melvonix.tpg.common.android.view.enableAfterCountDown
import com.melvonix.tpg.driver.android.R
import java.util.UUID

/**
 * Verifies an identity, optionally passed in through [IdentityVerificationFragmentArgs.identityReference].
 */
class IdentityVerificationFragment : Fragment(), Observer<IdentityVerificationStateMachine.State> {
    private var identity: OMReference<Identity>? = null
    /**
     * Built on first access, normally from onStart, which is also when the fragment subscribes as
     * its observer. ViewModelProvider returns the same machine after a configuration change, so
     * its state survives the fragment being re-created.
     */
    private val stateMachine by lazy {
        ViewModelProvider(this).get(IdentityVerificationStateMachine::class.java).apply {
            observe(this@IdentityVerificationFragment, this@IdentityVerificationFragment)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val result = IdentityVerificationFragmentArgs.fromBundle(it)
            result.identityReference?.let {
                // UUID.fromString throws on a malformed string, so the argument must be a valid
                // UUID.
                val uuid = UUID.fromString(it)
                identity = OMReference(uuid, Identity::class.java)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_identity_verification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The form is set up with whatever the reference resolves to, which is null when no
        // argument was passed.
        requireView().findViewById<IdentityVerificationForm>(R.id.identityVerificationForm).configure(identity?.actualObject)
        requireView().findViewById<Button>(R.id.verifyButton).setOnClickListener {
            verifyIdentity()
        }
        // A new code can only be requested for an existing identity; otherwise the button is hidden
        if (identity?.actualObject != null) {
            requireView().findViewById<Button>(R.id.requestCodeButton).setOnClickListener {
                requestCode()
            }
        } else {
            requireView().findViewById<Button>(R.id.requestCodeButton).visibility = View.INVISIBLE
        }
    }

    override fun onStart() {
        super.onStart()
        stateMachine.present(identity?.actualObject)
    }

    private fun verifyIdentity() {
        // An invalid form returns here without touching the state machine. A null model also sends
        // nothing.
        if (!requireView().findViewById<IdentityVerificationForm>(R.id.identityVerificationForm).isValid()) return

        hideSoftInputKeyboard()

        requireView().findViewById<IdentityVerificationForm>(R.id.identityVerificationForm).model()?.let {
            stateMachine.verify(it)
        }
    }

    override fun onChanged(state: IdentityVerificationStateMachine.State) {
        // States can arrive while no view exists, and the requireView lookups below would throw
        // then.
        if (view == null) return

        // Runs for every state, including Start, before that state's branch runs.
        popFragmentStack()

        when (state) {
            is IdentityVerificationStateMachine.State.Start -> {
            }
            is IdentityVerificationStateMachine.State.Presenting -> {
                requireView().findViewById<IdentityVerificationForm>(R.id.identityVerificationForm)
                    .configure(state.identity)
            }
            is IdentityVerificationStateMachine.State.RequestingCode -> {
                showLoading()
            }
            is IdentityVerificationStateMachine.State.Verifying -> {
                showLoading()
            }
            is IdentityVerificationStateMachine.State.ShowingError -> {
                // Retry puts the machine back in Presenting with the same identity, so the form
                // can be submitted again.
                showError(state.error) { stateMachine.retry(identity?.actualObject) }
            }
            is IdentityVerificationStateMachine.State.Completed -> {
                findNavController().navigate(IdentityVerificationFragmentDirections.actionIdentityVerificationFragmentToStartFragment())
            }
        }
    }

    private fun requestCode() {
        // With no resolved identity there is nothing to resend. The button is hidden in that case
        // anyway.
        val identity = identity?.actualObject ?: return

        hideSoftInputKeyboard()
        // Starts a countdown of 30 on the button. The label builder receives each remaining value,
        // so 12 shows as "Resend Code In 12".
        requireView().findViewById<Button>(R.id.requestCodeButton)
            .enableAfterCountDown(30) { "Resend Code In $it" }
        stateMachine.resendVerificationCode(identity)
    }
}

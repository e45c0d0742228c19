/*
 * Tracks the verification flow as a single state and moves it only along allowed paths. Each
 * method first checks the current state and returns without effect if the call doesn't fit. Start
 * leads to Presenting, which can move to RequestingCode or Verifying. Their asynchronous callbacks
 * end in Presenting, Completed or ShowingError, and retry leads from an error back to Presenting.
 */
package com.melvonix.tpg.driver.android.feature.auth.verify

import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.identity.command.requestVerificationCode
import com.melvonix.firmament.identity.command.verify
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.universe.OMUniverse

/**
 * Drives the identity verification screen: presenting, requesting a code, verifying and error handling.
 */
class IdentityVerificationStateMachine :
    ObservableStateMachine<IdentityVerificationStateMachine.State>(State.Start) {
    fun present(identity: Identity?) {
        // Only the first call has an effect, so onStart running again when the screen returns does
        // not request another code.
        if (state !is State.Start) return

        if (identity != null) {
            // Requests the first code with no completion handler, so a failure here never produces
            // ShowingError.
            identity.requestVerificationCode(null)
        }
        state = State.Presenting(identity)
    }

    fun verify(identity: Identity) {
        // Also allowed from ShowingError, so the user can submit again without pressing retry
        // first.
        if (state !is State.Presenting && state !is State.ShowingError) return

        state = State.Verifying
        OMUniverse.shared().touch(identity)
        identity.verify { _, _, error ->
            if (error != null) {
                fail(error)
            } else {
                success(identity)
            }
        }
    }

    fun resendVerificationCode(identity: Identity) {
        // Refused while a request or verification is running, or while an error is shown.
        if (state !is State.Presenting) return

        state = State.RequestingCode
        identity.requestVerificationCode { _, _, error ->
            if (error != null) {
                fail(error)
            } else {
                state = State.Presenting(identity)
            }
        }
    }

    private fun success(identity: Identity) {
        // Ignores a callback that arrives after the state has already left Verifying.
        if (state !is State.Verifying) return
        state = State.Completed(identity)
    }

    private fun fail(error: Exception) {
        // Only errors from a running request or verification are shown. Any other state ignores
        // them.
        if (state !is State.Verifying && state !is State.RequestingCode) return
        state = State.ShowingError(error)
    }

    fun retry(identity: Identity?) {
        if (state !is State.ShowingError) return
        state = State.Presenting(identity)
    }

    fun dismiss() {
        if (state !is State.Presenting) return
        state = State.Completed(null)
    }

    sealed class State : FSMState {
        object Start : State()
        data class Presenting(val identity: Identity?) : State()
        object RequestingCode : State()                                // Requesting a new verification code
        object Verifying : State()                                     // Verifying the identity
        data class ShowingError(val error: Exception) : State()
        data class Completed(val identity: Identity?) : State()        // If identity is null, the screen was dismissed
    }
}

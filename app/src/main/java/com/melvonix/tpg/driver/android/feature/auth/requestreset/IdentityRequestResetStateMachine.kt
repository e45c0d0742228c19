/*
 * Drives the password-reset request flow as an observable state machine whose state moves from
 * Start to Presenting, then Requesting, then either ShowingError or ShowingResetPassword, and ends
 * in Completed. requestReset starts an asynchronous call on the identity, and the callback feeds
 * its outcome back through fail or success. Each public method first checks the current state and
 * returns without effect from any other state, so a call made at the wrong moment or repeated is
 * dropped.
 */
package com.melvonix.tpg.driver.android.feature.auth.requestreset

import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.identity.command.requestReset
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.universe.OMUniverse

class IdentityRequestResetStateMachine :
    ObservableStateMachine<IdentityRequestResetStateMachine.State>(IdentityRequestResetStateMachine.State.Start) {

    sealed class State : FSMState {
        object Start : State()
        object Presenting : State()
        object Requesting: State()
        data class ShowingError(val error: Exception) : State()
        data class ShowingResetPassword(val identity: Identity) : State()
        data class Completed(val identity: Identity?) : State()
    }

    fun present() {
        if (state !is State.Start) {
            return
        }

        state = State.Presenting
    }

    fun back(identity: Identity?) {
        if (state !is State.ShowingResetPassword) {
            return
        }

        // A non-null identity from the reset screen finishes the flow with it, while null returns
        // to Presenting so another request can be made.
        state = if (identity != null) {
            State.Completed(identity)
        } else {
            State.Presenting
        }
    }

    fun requestReset(identity: Identity) {
        if (state !is State.Presenting) {
            return
        }

        // Setting Requesting before the call lets the callback's success or fail guards accept the
        // result, and a second requestReset made meanwhile is ignored.
        state = State.Requesting
        OMUniverse.shared().touch(identity)

        identity.requestReset { _, _, error ->
            if (error != null) {
                fail(error)
                return@requestReset
            }

            success(identity)
        }
    }

    fun success(identity: Identity) {
        if (state !is State.Requesting) {
            return
        }

        state = State.ShowingResetPassword(identity)
    }

    fun fail(error: Exception) {
        if (state !is State.Requesting) {
            return
        }

        state = State.ShowingError(error)
    }

    fun retry() {
        if (state !is State.ShowingError) {
            return
        }

        state = State.Presenting
    }

    fun dismiss() {
        if (state !is State.Presenting) {
            return
        }

        // Completed(null) ends the flow with no identity, unlike the Completed reached through
        // back.
        state = State.Completed(null)
    }
}

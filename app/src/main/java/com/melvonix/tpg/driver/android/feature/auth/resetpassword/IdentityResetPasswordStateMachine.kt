/*
 * Drives a password-reset flow through Start, Presenting, Loading, and then Completed or
 * ShowingError, with retry going back to Presenting. Each public method first checks the current
 * state and silently returns when the call does not fit it, so calls made out of order do nothing.
 * Both reset and requestResetCode move to Loading and start an asynchronous identity command whose
 * callback picks the next state. The Identity is carried inside each state so it survives from one
 * step to the next.
 */
package com.melvonix.tpg.driver.android.feature.auth.resetpassword

import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.identity.command.requestReset
import com.melvonix.firmament.identity.command.resetChallenge
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.universe.OMUniverse

class IdentityResetPasswordStateMachine : ObservableStateMachine<IdentityResetPasswordStateMachine.State>(
    State.Start
) {

    fun present(identity: Identity?) {
        if (state !is State.Start) {
            return
        }
        
        state = State.Presenting(identity)
    }

    fun reset(identity: Identity) {
        if (state !is State.Presenting) {
            return
        }
        
        state = State.Loading(identity)
        OMUniverse.shared().touch(identity)
        
        // The result goes through fail and success, which act only while the state is still
        // Loading, so a callback that arrives after the state has moved on is dropped.
        identity.resetChallenge { _, response, error ->
            if (error != null) {
                fail(error)
            } else {
                success(identity)
            }
        }
    }

    fun requestResetCode(identity: Identity) {
        if (state !is State.Presenting) {
            return
        }

        state = State.Loading(identity)
        // Unlike reset, this callback assigns the state directly without checking that it is still
        // Loading. On success it returns to Presenting with the same identity rather than going to
        // Completed.
        identity.requestReset { _, response, error ->
            state = if (error != null) {
                State.ShowingError(error, identity)
            } else {
                State.Presenting(identity)
            }
        }
    }

    fun success(identity: Identity) {
        if (state !is State.Loading) {
            return
        }
        
        state = State.Completed(identity)
    }

    fun fail(error: Exception) {
        if (state !is State.Loading) {
            return
        }
        
        // The guard above means the cast cannot fail. The identity is kept in ShowingError so that
        // retry can rebuild Presenting with it.
        state = State.ShowingError(error, (state as State.Loading).identity)
    }

    fun retry() {
        if (state !is State.ShowingError) {
            return
        }
        
        state = State.Presenting((state as State.ShowingError).identity)
    }

    fun dismiss() {
        if (state !is State.Presenting) {
            return
        }
        
        // Dismissing completes with a null identity, while success completes with the identity
        // that was reset.
        state = State.Completed(null)
    }

    sealed class State : FSMState {

        object Start : State()

        data class Presenting(val identity: Identity?) : State()

        data class Loading(val identity: Identity?) : State()

        data class ShowingError(val error: Exception, val identity: Identity?) : State()

        data class Completed(val identity: Identity?) : State()

    }

}

/*
 * Drives the password update through Start, Presenting, Updating, and then Completed or
 * ShowingError. Each method returns without effect when the current state does not match its
 * guard. Only ShowingError carries data, so the identity and the new password live only for the
 * duration of the updatePassword call. retry returns to Presenting, and dismiss goes straight from
 * Presenting to Completed.
 */
package com.melvonix.tpg.driver.android.feature.auth.updatepassword

import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.identity.command.updateChallenge
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine

class IdentityUpdatePasswordStateMachine : ObservableStateMachine<IdentityUpdatePasswordStateMachine.State>(
    State.Start
) {

    fun present() {
        if (state !is State.Start) {
            return
        }
        
        state = State.Presenting
    }

    fun updatePassword(identity: Identity, newPassword: String) {
        if (state !is State.Presenting) {
            return
        }
        
        state = State.Updating
        // The result goes through fail and success, which act only while the state is still
        // Updating, so a late callback after any other change is ignored.
        identity.updateChallenge(newPassword, completion = { _, response, error ->
            if (error != null) {
                fail(error)
            } else {
                success()
            }
        })
    }

    fun success() {
        if (state !is State.Updating) {
            return
        }
        
        state = State.Completed
    }

    fun fail(error: Exception) {
        if (state !is State.Updating) {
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
        
        state = State.Completed
    }

    /**
     * Apart from ShowingError, every state is a singleton object, so observers branch on type
     * alone.
     */
    sealed class State : FSMState {

        object Start : State()

        object Presenting : State()

        object Updating : State()

        data class ShowingError(val error: Exception) : State()

        object Completed : State()

    }

}

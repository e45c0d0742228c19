/*
 * Tracks the auth menu's flow. It starts at Start and moves to Presenting, and from there to
 * LinkToLogin, LinkToRegister or Completed; back() returns a link state to Presenting. Each
 * transition method checks the current state first and ignores calls made in any other state.
 */
package com.melvonix.tpg.driver.android.feature.auth.menu

import com.melvonix.firmament.identity.User
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.universe.OMUniverse

class AuthMenuStateMachine : ObservableStateMachine<AuthMenuStateMachine.State>(State.Start) {
    sealed class State : FSMState {
        object Start : State()
        object Presenting : State()
        object LinkToLogin : State()
        object LinkToRegister : State()
        /**
         * Carries the user passed to dismiss, which may be null.
         */
        data class Completed(
            val user: User?
        ) : State()
    }

    fun present() {
        if (state !is State.Start) {
            return
        }

        state = State.Presenting

        // A user who is already authenticated skips the menu: the machine passes through
        // Presenting and goes straight to Completed with that user.
        if (OMUniverse.shared().currentUser?.isAuthenticated == true) {
            dismiss(OMUniverse.shared().currentUser?.user)
        }
    }

    fun showLogin() {
        if (state !is State.Presenting) {
            return
        }

        state = State.LinkToLogin
    }

    fun showRegister() {
        if (state !is State.Presenting) {
            return
        }

        state = State.LinkToRegister
    }

    fun back() {
        when (state) {
            is State.LinkToLogin,
            is State.LinkToRegister -> {
                state = State.Presenting
            }
            else -> {
                // pass
            }
        }
    }

    fun dismiss(user: User?) {
        if (state !is State.Presenting) {
            return
        }

        state = State.Completed(user)
    }
}

/*
 * Models the login flow as a state machine that begins in Start, moves to Presenting and
 * LoggingIn, and then reaches one outcome state, publishing each change through setState. Most
 * calls check the current state first and do nothing on a mismatch, so repeated taps or late
 * callbacks are ignored. login authenticates through the shared OMUniverse and then inspects the
 * signed-in user's profiles. It ends in Completed, ShowingInvalidProfile, ShowingVerification or
 * ShowingError. retry and logout lead back to Presenting.
 */
package com.melvonix.tpg.driver.android.feature.auth.login

import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.identity.User
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.firmament.universe.OMUniverseError
import com.melvonix.tpg.common.android.view.auth.isEmail
import com.melvonix.tpg.domain.profiles.tpgDriverProfile
import com.melvonix.tpg.domain.profiles.primaryAccountType

class AuthLoginStateMachine : ObservableStateMachine<AuthLoginStateMachine.State>(
        State.Start
) {

    /**
     * The identity fields keep what the user entered, so later states can refill the form or
     * continue with it. Only ShowingVerification requires a non-null identity.
     */
    sealed class State : FSMState {
        object Start : State()
        data class Presenting(val identity: Identity?) : State()
        object LoggingIn : State()
        object LoggingOut : State()
        data class ShowingError(val identity: Identity?, val error: Exception) : State()
        data class ShowingInvalidProfile(val identity: Identity?, val error: Exception) : State()
        data class ShowingPasswordReset(val identity: Identity?) : State()
        data class ShowingVerification(val identity: Identity) : State()
        data class Completed(val user: User?) : State()
    }

    fun present() {
        if (state is State.Start) {
            setState(State.Presenting(null))
        }
    }

    // State transitions

    fun login(identity: Identity) {
        // Only a Presenting screen can start a login, so a second tap while LoggingIn returns
        // without calling OMUniverse again.
        if (state is State.Presenting) {
            setState(State.LoggingIn)
        } else {
            return
        }

        // Authenticate Universe with the identity
        OMUniverse.shared().login(identity) { error ->
            if (error == null) {
                // Touch the driver profile with onboarding
                val currentUser = OMUniverse.shared().currentUser
                if (currentUser != null && currentUser.isAuthenticated) {
                    val profiles = currentUser.user.profiles
                    val profile = currentUser.user.tpgDriverProfile
                    // A user with no profiles at all, or with a driver profile, is accepted. For
                    // example, a user whose profiles hold only some other account type falls
                    // through to ShowingInvalidProfile.
                    if (profiles.isNullOrEmpty() || profile != null) {
                        OMUniverse.shared()
                            .touch(currentUser.user.tpgDriverProfile, persist = true)
                        success(currentUser.user)
                    } else {
                        val error = Exception(String.format(
                            "%s is associated with a %s account. Only Drivers can use this app. Please log in with a Driver account instead.",
                            identity.identifier,
                            currentUser.user.primaryAccountType
                        ))
                        // Unlike the other outcomes, this one is set without checking that the
                        // state is still LoggingIn.
                        setState(State.ShowingInvalidProfile(identity, error))
                    }
                } else {
                    // A login that reports no error but leaves no authenticated user is still
                    // treated as a failure.
                    this.fail(identity, Exception("Encountered an unknown error on login."))
                }
            } else {
                when (error) {
                    is OMUniverseError.AuthUnverifiedIdentity -> {
                        this.showVerification(identity)
                    }
                    is OMUniverseError.AuthInvalidIdentifierOrChallenge -> {
                        // The message says "email" or "phone number" depending on whether the
                        // identifier passes isEmail.
                        this.fail(
                                identity,
                                Exception("Your ${if (identity.identifier.isEmail()) "email" else "phone number"} or password is incorrect.")
                        )
                    }
                    is OMUniverseError.AuthAccountSuspended -> {
                        this.fail(
                                identity,
                                Exception("Your account has been suspended. Please refer to support@company.example.")
                        )
                    }
                    else -> fail(identity, error)
                }
            }
        }
    }

    /**
     * Like fail and showVerification, this acts only while LoggingIn, so a callback arriving after
     * the state has moved on changes nothing.
     */
    private fun success(user: User) {
        if (state is State.LoggingIn) {
            setState(State.Completed(user))
        }
    }

    private fun showVerification(identity: Identity) {
        if (state is State.LoggingIn) {
            // The identity is touched before the move to verification, and the fragment then
            // forwards its id.
            OMUniverse.shared().touch(identity)
            setState(State.ShowingVerification(identity))
        }
    }

    private fun fail(identity: Identity, error: Exception) {
        if (state is State.LoggingIn) {
            setState(State.ShowingError(identity, error))
        }
    }

    fun showPasswordReset(identity: Identity?) {
        if (state is State.Presenting) {
            setState(State.ShowingPasswordReset(identity))
        }
    }

    fun retry(identity: Identity?) {
        // The fragment calls this from onStart with null and from the error dialog with the failed
        // identity.
        if (state is State.ShowingError || state is State.ShowingPasswordReset) {
            setState(State.Presenting(identity))
        }
    }

    fun logout() {
        // Copied to a local so the smart cast to ShowingInvalidProfile still holds inside the
        // logout callback, letting that callback restore the identity.
        val state = this.state
        if (state is State.ShowingInvalidProfile) {
            setState(State.LoggingOut)
            OMUniverse.shared().logout {
                // No state check happens here, so Presenting is set whenever logout completes,
                // whatever the state is by then.
                setState(State.Presenting(state.identity))
            }
        }
    }

    /**
     * Completed with a null user means leaving without a login. The fragment navigates for it
     * exactly as it does for a successful login.
     */
    fun dismiss() {
        if (state is State.Presenting) {
            setState(State.Completed(null))
        }
    }
}

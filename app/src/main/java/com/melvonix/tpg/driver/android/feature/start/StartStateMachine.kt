/*
 * Runs the app's start-up flow as a state machine. It restores a saved session, then either loads
 * the signed-in user's driver profile or shows the auth menu, and it ends on the main screen or an
 * error. Each public method acts only when the current state allows it and otherwise does nothing.
 * Asynchronous callbacks from the shared universe feed back into these methods, so the state set
 * just before each call is what lets the callback's follow-up transition pass its guard.
 */
package com.melvonix.tpg.driver.android.feature.start

import com.melvonix.firmament.authentication.OMCurrentUserProtocol
import com.melvonix.firmament.identity.OMProfile
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.firmament.universe.OMUniverseError
import com.melvonix.tpg.domain.profiles.TpgDriverProfile
import com.melvonix.tpg.domain.profiles.tpgDriverProfile

/**
 * Begins in State.Start; observers see every state passed to setState.
 */
class StartStateMachine : ObservableStateMachine<StartStateMachine.State>(State.Start) {

    sealed class State : FSMState {
        object Start : State()

        object LoadingSession : State()

        data class LoadingProfile(
            val currentUser: OMCurrentUserProtocol,
        ) : State()

        object Presenting : State()

        object ShowingAuthMenu : State()

        object ShowingMain : State()

        data class ShowingError(val error: Exception) : State()

        /**
         * Kept apart from ShowingError so that retry() ignores it, while restoreSession() still
         * accepts it.
         */
        data class ShowingUnsupportedProfileError(val error: Exception) : State()

        object Completed : State()
    }

    /**
     * Accepted from Start or from either error state. LoadingSession is set before the
     * asynchronous restore so that fail(), loadProfile() and showAuthMenu() accept whatever the
     * callback calls.
     */
    fun restoreSession() {
        state.let { state ->
            when (state) {
                State.Start,
                is State.ShowingError,
                is State.ShowingUnsupportedProfileError -> {
                    setState(State.LoadingSession)
                    OMUniverse.shared().restoreUserSession { error ->
                        if (error != null) {
                            this.fail(error)
                        } else {
                            val currentUser =
                                OMUniverse.shared().currentUser
                            // Comparing to true treats a missing current user the same as one that
                            // is not authenticated.
                            if (currentUser?.isAuthenticated == true) {
                                this.loadProfile(currentUser)
                            } else {
                                this.showAuthMenu()
                            }
                        }
                    }
                }

                else -> {
                    // No action
                }
            }
        }
    }

    /**
     * Reached from the restore callback while LoadingSession is current, or from back() while the
     * auth menu shows; any other state is ignored.
     */
    private fun loadProfile(currentUser: OMCurrentUserProtocol) {
        state.let { state ->
            when (state) {
                State.LoadingSession,
                State.ShowingAuthMenu -> {
                    setState(
                        State.LoadingProfile(
                            currentUser = currentUser
                        )
                    )
                    // Reads the profile from the universe's current user, not from the argument.
                    // If it is null, the user has no driver profile and the flow stops at the
                    // unsupported-profile error without loading anything.
                    val tpgDriverProfile = OMUniverse.shared().currentUser?.user?.tpgDriverProfile
                    if (tpgDriverProfile != null) {
                        // Loads the profile by id along with its company relation; the callback
                        // receives either the profile or an error.
                        OMReference(
                            id = tpgDriverProfile.id,
                            `class` = TpgDriverProfile::class.java
                        ).load(arrayOf(TpgDriverProfile::company)) { driverProfile: TpgDriverProfile?, error: Exception? ->
                            if (driverProfile != null) {
                                OMUniverse.shared().currentUser?.let { currentUser ->
                                    currentUser.user?.let { user ->
                                        val reference = user.profiles?.firstOrNull {
                                            it.id == driverProfile.id
                                        }
                                        if (reference != null) {
                                            OMUniverse.shared().touch(
                                                driverProfile,
                                                persist = true
                                            )
                                        } else {
                                            // Link the driver profile to the user before saving it
                                            val newProfiles =
                                                ArrayList<OMReference<OMProfile>>()
                                            // Builds a fresh list from the current profiles, or
                                            // from an empty list, and then assigns it. For
                                            // example, profiles [A] with driver profile D becomes
                                            // [A, D].
                                            newProfiles.addAll(user.profiles ?: ArrayList())
                                            newProfiles.add(
                                                OMReference(
                                                    id = driverProfile.id,
                                                    `class` = TpgDriverProfile::class.java
                                                )
                                            )
                                            user.profiles = newProfiles
                                            OMUniverse.shared().touch(
                                                driverProfile,
                                                persist = true
                                            )
                                        }
                                    }
                                }
                                // The user is persisted after its profile list may have changed,
                                // in both branches.
                                OMUniverse.shared().touch(
                                    OMUniverse.shared().currentUser?.user,
                                    persist = true
                                )
                                // Unlike the public methods, this transition has no state guard.
                                setState(State.Presenting)
                            } else if (error != null) {
                                // fail() acts only if LoadingProfile is still the current state.
                                this.fail(error)
                            } else {
                                this.fail(
                                    OMUniverseError.ObjectNotFound("Failed to load Driver profile.")
                                )
                            }
                        }
                    } else {
                        // Because this is not ShowingError, retry() does nothing here; only
                        // restoreSession() can leave this state.
                        setState(
                            State.ShowingUnsupportedProfileError(
                                error = Exception("Only Drivers can use this app.")
                            )
                        )
                    }
                }

                else -> {
                    // No action
                }
            }
        }
    }

    /**
     * Only the two loading states accept an error, so errors that arrive after the flow has moved
     * on are dropped.
     */
    fun fail(error: Exception) {
        state.let { state ->
            when (state) {
                State.LoadingSession,
                is State.LoadingProfile -> {
                    setState(
                        State.ShowingError(error)
                    )
                }

                else -> {
                    // No action
                }
            }
        }
    }

    fun retry() {
        state.let { state ->
            when (state) {
                is State.ShowingError -> {
                    // No reset to Start is needed, because restoreSession() accepts ShowingError
                    // directly.
                    this.restoreSession()
                }

                else -> {
                    // No action
                }
            }
        }
    }

    fun showMain() {
        state.let { state ->
            when (state) {
                // Only valid after a profile has loaded.
                State.Presenting -> {
                    setState(
                        State.ShowingMain
                    )
                }

                else -> {
                    // No action
                }
            }
        }
    }

    fun showAuthMenu() {
        state.let { state ->
            when (state) {
                // Reached from the restore callback when no authenticated user exists.
                State.Presenting,
                State.LoadingSession -> {
                    setState(
                        State.ShowingAuthMenu
                    )
                }

                else -> {
                    // No action
                }
            }
        }
    }

    fun back() {
        state.let { state ->
            when (state) {
                State.ShowingAuthMenu -> {
                    // If the user signed in while the menu was showing, this goes straight to
                    // loading the profile, which loadProfile() accepts from ShowingAuthMenu.
                    val currentUser = OMUniverse.shared().currentUser
                    if (currentUser?.isAuthenticated == true) {
                        this.loadProfile(currentUser)
                    } else {
                        // The reset is required because restoreSession() ignores ShowingAuthMenu.
                        setState(
                            State.Start
                        )
                        this.restoreSession()
                    }
                }

                State.ShowingMain -> {
                    // The reset to Start is required because restoreSession() ignores ShowingMain;
                    // the whole session restore then runs again.
                    setState(
                        State.Start
                    )
                    this.restoreSession()
                }

                else -> {
                    // No action
                }
            }
        }
    }
}

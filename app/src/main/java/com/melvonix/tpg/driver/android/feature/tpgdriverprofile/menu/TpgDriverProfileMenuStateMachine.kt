/*
 * Drives a driver profile menu through a sealed set of states, where each public call acts only in
 * the states it checks and otherwise does nothing. refresh starts from Start and either presents a
 * profile that is already available or loads it, and the load callback leads to success or fail.
 * From Presenting, the menu can open change password, log out or be dismissed, and back returns
 * from change password to Presenting.
 */
package com.melvonix.tpg.driver.android.feature.tpgdriverprofile.menu

import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.domain.profiles.TpgDriverProfile

class TpgDriverProfileMenuStateMachine : ObservableStateMachine<TpgDriverProfileMenuStateMachine.State>(
    State.Start,
) {
    /**
     * Acts only in Start, so repeated calls while loading or presenting are ignored.
     */
    fun refresh(itemId: OMReference<TpgDriverProfile>) {
        when (state) {
            is State.Start    -> {
                val tpgDriverProfile = itemId.actualObject
                if (tpgDriverProfile != null) {
                    state = State.Presenting(item = tpgDriverProfile)
                } else {
                    state = State.Loading(itemId = itemId)
                    // Requests the profile together with its company, and the callback sends a
                    // non-null item to success and anything else to fail.
                    itemId.load(arrayOf(TpgDriverProfile::company)) { item, error ->
                        if (item != null) {
                            success(item)
                        } else {
                            // A missing error is replaced by a generic exception naming the
                            // reference id, so ShowingError always holds an exception.
                            fail(error = error ?: kotlin.Exception("Encountered unknown error while loading TpgDriverProfile with ID: ${itemId.id}"))
                        }
                    }
                }

            }
            else -> Unit
        }
    }

    /**
     * Applies only while still in Loading, so a result arriving after the state has moved on is
     * dropped.
     */
    private fun success(tpgDriverProfile: TpgDriverProfile) {
        when (state) {
            is State.Loading -> state = State.Presenting(item = tpgDriverProfile)
            else             -> Unit
        }
    }

    /**
     * Carries the reference into ShowingError alongside the error.
     */
    private fun fail(error: Exception) {
        when (val localState = state) {
            is State.Loading -> state = State.ShowingError(error = error, itemId = localState.itemId)
            else             -> Unit
        }
    }

    fun showChangePassword() {
        when (val localState = state) {
            is State.Presenting -> state = State.ShowingChangePassword(localState.item)
            else                -> Unit
        }
    }

    fun logout() {
        when (val localState = state) {
            is State.Presenting -> {
                // LoggingOut is set before the logout request, and the completion callback sets
                // Completed whatever the state is by then.
                state = State.LoggingOut(item = localState.item)
                OMUniverse.shared().logout {
                    state = State.Completed
                }
            }
            else                -> Unit
        }
    }

    /**
     * Leaves only ShowingChangePassword, returning to Presenting with the same profile it was
     * opened with.
     */
    fun back() {
        when (val localState = state) {
            is State.ShowingChangePassword -> state = State.Presenting(localState.item)
            else                           -> Unit
        }
    }

    /**
     * Ends the menu straight from Presenting without logging out.
     */
    fun dismiss() {
        when (state) {
            is State.Presenting -> state = State.Completed
            else                -> Unit
        }
    }

    /**
     * States that show a profile hold the loaded object, while Loading and ShowingError hold only
     * its reference.
     */
    sealed class State : FSMState {
        object Start                  : State()
        data class Loading            (val itemId: OMReference<TpgDriverProfile>)             : State()
        data class ShowingError       (val error: Exception, val itemId: OMReference<TpgDriverProfile>) : State()
        data class Presenting         (val item: TpgDriverProfile)                            : State()
        data class ShowingChangePassword(val item: TpgDriverProfile)                          : State()
        data class LoggingOut         (val item: TpgDriverProfile)                            : State()
        object Completed                                                                      : State()

    }
}

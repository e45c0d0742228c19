/*
 * Tracks the dispatch order list screen through four states. Only four moves are allowed: start
 * turns Start into Presenting, showProfileMenu turns Presenting into ShowingProfileMenu, back
 * returns ShowingProfileMenu to Presenting, and dismiss turns Presenting into Completed. A call
 * made in any other state changes nothing, and no method leaves Completed.
 */
package com.melvonix.tpg.driver.android.feature.tpgdispatchorder.menu

import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine

class TpgDispatchOrderListMenuStateMachine : ObservableStateMachine<TpgDispatchOrderListMenuStateMachine.State>(TpgDispatchOrderListMenuStateMachine.State.Start) {
    /**
     * Each state is a singleton object carrying no data, so a state check is a plain type match.
     */
    sealed class State : FSMState {
        object Start: State()
        object Presenting: State()
        object ShowingProfileMenu: State()
        object Completed: State()
    }

    fun start() {
        when(state) {
            is State.Start -> {
                state = State.Presenting
            }
            else -> {}
        }
    }

    fun showProfileMenu() {
        when(state) {
            is State.Presenting -> {
                state = State.ShowingProfileMenu
            }
            else -> {}
        }
    }

    fun back() {
        when (state) {
            is State.ShowingProfileMenu -> {
                state = State.Presenting
            }
            else -> {}
        }
    }

    fun dismiss() {
        when(state) {
            is State.Presenting -> {
                state = State.Completed
            }
            else -> {}
        }
    }
}

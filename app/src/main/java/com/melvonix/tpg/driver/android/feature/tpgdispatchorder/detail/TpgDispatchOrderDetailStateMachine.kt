/*
 * Drives the dispatch order detail screen as a finite state machine that starts in Start and
 * exposes its current State for observers. Each public event (refresh, showItemPhotos,
 * showCompletionForm, back, dismiss) switches on the current state and either assigns a new State
 * or does nothing, so an event sent in the wrong state is ignored rather than raising. Loads go
 * through OMReference.load, whose callback ends in success, fail or a direct state change. success
 * and fail act only in the states listed in their branches and ignore callbacks that arrive in any
 * other state.
 */
package com.melvonix.tpg.driver.android.feature.tpgdispatchorder.detail

import com.melvonix.firmament.domain.startOfDay
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.tpg.domain.formatted
import com.melvonix.tpg.domain.logistics.jobDate
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder
import com.melvonix.tpg.domain.logistics.TpgItemPhoto
import java.util.Date

class TpgDispatchOrderDetailStateMachine: ObservableStateMachine<TpgDispatchOrderDetailStateMachine.State>(State.Start) {

    sealed class State : FSMState {

        object Start : State()

        /**
         * The reference is kept so that a failed load can carry it into ShowingError, where back()
         * can use it to retry.
         */
        data class Loading(val itemId: OMReference<TpgDispatchOrder>) : State()

        data class Archiving(val item: TpgDispatchOrder) : State()

        /**
         * itemId lets back() either return to Presenting from the reference's already-held object
         * or reload through refresh.
         */
        data class ShowingError(val error: Exception, val itemId: OMReference<TpgDispatchOrder>) : State()

        data class Presenting(val item: TpgDispatchOrder) : State()

        /**
         * itemPhoto is the photo the user selected; back() returns to Presenting with the same
         * item.
         */
        data class ShowingItemPhotos(val item: TpgDispatchOrder, val itemPhoto: TpgItemPhoto) : State()

        data class ShowingCompletionForm(val item: TpgDispatchOrder) : State()

        /**
         * Completed state is a terminal state.
         * No action is allowed once the state machine is in this state.
         */
        object Completed : State()
    }

    // Event Processing

    /**
     * Refresh dispatch order and populate the Dispatch Order Detail view
     */
    fun refresh(itemId: OMReference<TpgDispatchOrder>) {
        // Only Start, ShowingCompletionForm and ShowingError accept refresh, so a second refresh
        // while Loading cannot start another load.
        when (state) {
            is State.Start,
            is State.ShowingCompletionForm,
            is State.ShowingError -> {

                // If we already have the dispatch order fetched, use it
                itemId.actualObject?.let {
                    // A reference that already holds its object skips the network round trip and
                    // goes straight to Presenting.
                    state = State.Presenting(it)
                    return@refresh
                }
                state = State.Loading(itemId = itemId)
                // A non-null order goes to success; otherwise fail receives the load's error, or a
                // generic exception naming the id when the callback gave neither.
                itemId.load { dispatchOrder: TpgDispatchOrder?, error: Exception? ->
                    dispatchOrder?.let { return@load success(it) }
                    fail(error ?: Exception("Encountered unknown error while loading Dispatch Order with ID: ${itemId.id}"))
                }
            }

            is State.Presenting,
            is State.Loading,
            is State.ShowingItemPhotos,
            is State.Archiving,
            State.Completed -> { }
        }
    }

    /**
     * In Loading the result is shown via Presenting, and in Archiving it ends the machine in
     * Completed; every other state drops the result.
     */
    private fun success(tpgDispatchOrder: TpgDispatchOrder) {
        when (state) {
            is State.Loading -> {
                state = State.Presenting(tpgDispatchOrder)
            }
            is State.Archiving -> {
                state = State.Completed
            }

            is State.Presenting -> { }
            is State.ShowingItemPhotos -> { }
            is State.ShowingCompletionForm -> { }

            is State.Start,
            is State.ShowingError,
            State.Completed -> { }
        }
    }

    /**
     * Only a pending load becomes an error, and it keeps the Loading reference so the error screen
     * can retry the same order.
     */
    private fun fail(error: Exception) {
        when (val currentState = state) {
            is State.Loading -> {
                state = State.ShowingError(error = error, itemId = currentState.itemId)
            }

            is State.Start,
            is State.Archiving,
            is State.Presenting,
            is State.ShowingItemPhotos,
            is State.ShowingCompletionForm,
            is State.ShowingError,
            State.Completed -> { }
        }
    }

    /**
     * Show item photos
     */
    fun showItemPhotos(selectedItemPhoto: TpgItemPhoto) {
        // Photos can only be opened from the presented order.
        when (val currentState = state) {
            is State.Presenting -> {
                state = State.ShowingItemPhotos(item = currentState.item, itemPhoto = selectedItemPhoto)
            }
            is State.Start,
            is State.Loading,
            is State.Archiving,
            is State.ShowingItemPhotos,
            is State.ShowingError,
            is State.ShowingCompletionForm,
            State.Completed -> { }
        }
    }

    /**
     * Show completion form
     */
    fun showCompletionForm() {
        when (val currentState = state) {
            is State.Presenting -> {
                // The state moves to Loading before the reload starts, so repeated taps are
                // ignored until the callback sets the next state. The load itself uses a second
                // reference built from the presented item.
                state = State.Loading(itemId = OMReference(`object` = currentState.item))
                OMReference(`object` = currentState.item).load { dispatchOrder: TpgDispatchOrder?, error: Exception? ->
                    dispatchOrder?.let {
                        run result@{

                            // Both dates go through startOfDay and their millisecond values are
                            // compared, so the check passes only when the two normalised instants
                            // are equal.
                            val today = Date().startOfDay()

                            // Verify job date is still the same date as Today
                            val jobDate = dispatchOrder.jobDate.startOfDay()
                            if (jobDate.time != today.time) {
                                // The error reuses the item presented before the reload, so back()
                                // can return to Presenting through the new reference's object.
                                state = State.ShowingError(
                                    error = Exception("This job date has been changed to ${dispatchOrder.jobDate.formatted("d MMM yyyy")}. Please check in with your company to confirm."),
                                    itemId = OMReference(`object` = currentState.item)
                                )
                                return@result
                            }

                            // Verify job is still incomplete
                            if (dispatchOrder.dispatchStatus == TpgDispatchOrder.DispatchStatus.Completed) {
                                // An order already marked Completed is rejected here, even when
                                // its date still matches.
                                state = State.ShowingError(
                                    error = Exception("This job has already been completed."),
                                    itemId = OMReference(`object` = currentState.item)
                                )
                                return@result
                            }

                            // The form is opened with the previously presented item, not with the
                            // freshly loaded dispatchOrder.
                            this.state = State.ShowingCompletionForm(item = currentState.item)
                        }
                        return@load
                    }
                    // A missing order reaches fail while the state is still Loading, which turns
                    // it into ShowingError for this item.
                    fail(error ?: Exception("Encountered unknown error while loading Dispatch Order with ID: ${currentState.item.id}"))
                }
            }

            is State.Start,
            is State.Loading,
            is State.Archiving,
            is State.ShowingItemPhotos,
            is State.ShowingError,
            is State.ShowingCompletionForm,
            State.Completed -> { }
        }
    }

    /**
     * Back button pressed
     */
    fun back() {
        when (val currentState = state) {
            is State.ShowingItemPhotos -> {
                state = State.Presenting(item = currentState.item)
            }
            is State.ShowingCompletionForm -> {
                // Leaving the form reuses the item if the new reference holds it. Otherwise
                // refresh, which accepts ShowingCompletionForm, loads the order again.
                OMReference(`object` = currentState.item).actualObject?.let {
                    this.state = State.Presenting(item = it)
                    return@back
                }
                refresh(itemId = OMReference(`object` = currentState.item))
            }
            is State.ShowingError -> {
                currentState.itemId.actualObject?.let {
                    this.state = State.Presenting(item = it)
                    return@back
                }
                // Without a held object, refresh reloads the order because ShowingError is one of
                // the states it accepts.
                refresh(itemId = currentState.itemId)
            }

            is State.Start,
            is State.Loading,
            is State.Archiving,
            is State.Presenting,
            State.Completed -> { }
        }
    }

    /**
     * Dismiss Dispatch Order Detail view
     */
    fun dismiss() {
        // Only a presented order can be dismissed. Completed then ignores every later event.
        when (state) {
            is State.Presenting -> {
                state = State.Completed
            }
            is State.Start,
            is State.Loading,
            is State.Archiving,
            is State.ShowingError,
            is State.ShowingItemPhotos,
            is State.ShowingCompletionForm,
            State.Completed -> { }
        }
    }
}

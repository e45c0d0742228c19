/*
 * Drives the form a driver uses to complete a dispatch order, as a sealed set of states held by an
 * observable state machine. start loads the order and moves to Presenting. completeOrder then runs
 * a chain of callbacks, where each step starts only after the one before it succeeds: reload the
 * order, check its date and status, submit the completion code, save and upload the confirmation
 * photo, and notify the booking for dropoffs. Failures route through fail, while back and dismiss
 * leave the error or presenting states. Each public call acts only in the state it expects and
 * otherwise does nothing.
 */
package com.melvonix.tpg.driver.android.feature.tpgdispatchorder.form

import android.util.Log
import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.crud.ScalarFilter
import com.melvonix.firmament.crud.ScalarFilterOperator
import com.melvonix.firmament.domain.startOfDay
import com.melvonix.firmament.filestorage.upload
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.domain.formatted
import com.melvonix.tpg.domain.logistics.TpgConfirmationPhoto
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder
import com.melvonix.tpg.domain.logistics.complete
import com.melvonix.tpg.domain.logistics.jobDate
import com.melvonix.tpg.domain.logistics.notifyCompletion
import java.util.Date

class TpgDispatchOrderCompletionFormStateMachine :
    ObservableStateMachine<TpgDispatchOrderCompletionFormStateMachine.State>(State.Start)
{
    sealed class State : FSMState
    {
        /** Initial starting state */
        object Start : State()

        /** Presenting dispatch order content to user */
        data class Presenting(val item: TpgDispatchOrder) : State()

        /** Saving the confirmation photo */
        data class Saving(val item: TpgDispatchOrder, val confirmationPhoto: TpgConfirmationPhoto) : State()

        /** Verifying the completion code */
        data class VerifyingCode(val item: TpgDispatchOrder) : State()

        /** Showing error message detailing what went wrong; item is null when the order could not be loaded */
        data class ShowingError(val error: Exception, val item: TpgDispatchOrder?) : State()

        /** showing error specifically for job completed error */
        data class ShowingJobCompletedError(val error: Exception, val item: TpgDispatchOrder) : State()

        /** Finished with the form */
        data class Completed(val item: TpgDispatchOrder?) : State()
    }

    fun start(dispatchOrderId: OMReference<TpgDispatchOrder>) {
        // A second start after leaving Start is ignored, so the order is loaded at most once per
        // machine.
        if (state is State.Start) {
            val dispatchOrder = dispatchOrderId.actualObject
            if (dispatchOrder != null)
            {
                state = State.Presenting(dispatchOrder)
            }
            else
            {
                // The order is not already held by the reference, so it is queried by id together
                // with its booking and the booking's quotation request.
                val query = OMQuery(TpgDispatchOrder::class.java)
                    .where(ScalarFilter(TpgDispatchOrder::id, ScalarFilterOperator.Equals(dispatchOrderId.id)))
                    .include(TpgDispatchOrder::booking)
                    .includeNamed("booking.quotationRequest")
                query.execute { error ->
                    val dispatchOrder = query.resultObjects.firstOrNull()
                    if (dispatchOrder != null) {
                        state = State.Presenting(dispatchOrder)
                    } else {
                        // The state is still Start here, so fail produces ShowingError with a null
                        // item, and back later turns that into Completed(null).
                        fail(error ?: Exception("Unable to load TpgDispatchOrder with ID ${dispatchOrderId.id}"))
                    }
                }
            }
        }
    }

    /**
     * Start (the order could not be loaded), Saving and VerifyingCode become ShowingError; in any
     * other state the error is ignored.
     */
    private fun fail(error: Exception) {
        // The state is captured in a local so each branch can read item through a smart cast.
        when (val state = state) {
            is State.Start -> this.state = State.ShowingError(error, null)
            is State.Saving -> this.state = State.ShowingError(error, state.item)
            is State.VerifyingCode -> this.state = State.ShowingError(error, state.item)
            else -> Unit
        }
    }

    fun completeOrder(completionCode: String, tpgConfirmationPhoto: TpgConfirmationPhoto) {
        if (this.state is State.Presenting) {
            val item = (this.state as State.Presenting).item
            // Moving to VerifyingCode before any callback means a repeated tap during the checks
            // finds no Presenting state and is ignored.
            state = State.VerifyingCode(item)

            // The order is loaded again through a new reference so the checks read the loaded
            // copy; the later steps still act on the presented item.
            OMReference(item).load { loadedItem, error ->
                if (loadedItem != null) {
                    // Compares start-of-day millisecond values of the job date and now, so a job
                    // at 15:30 today passes at 09:00, but a job moved to tomorrow fails.
                    if (loadedItem.jobDate.startOfDay().time != Date().startOfDay().time) {
                        val errorMessage = "This job date has been changed to ${loadedItem.jobDate.formatted("d MMM yyyy")}. Please check in with your company to confirm."
                        // A plain ShowingError keeps the item, so back returns the driver to
                        // Presenting.
                        state = State.ShowingError(Exception(errorMessage), item)
                        return@load
                    } else if (loadedItem.dispatchStatus == TpgDispatchOrder.DispatchStatus.Completed) {
                        val errorMessage = "This job has already been completed."
                        // This separate state makes back end the form with Completed instead of
                        // reopening it.
                        state = State.ShowingJobCompletedError(Exception(errorMessage), item)
                        return@load
                    }

                    // A rejected completion code arrives while the state is VerifyingCode, so fail
                    // maps it to ShowingError with the item.
                    item.complete(completionCode) { result, response, completeError ->
                        if (completeError != null) {
                            fail(completeError)
                        } else {
                            // From here on, failures come from Saving, and fail still keeps the
                            // item for a retry.
                            state = State.Saving(item, tpgConfirmationPhoto)

                            OMUniverse.shared().touch(tpgConfirmationPhoto)
                            tpgConfirmationPhoto.save { savedObject, saveError ->
                                if (saveError != null) {
                                    fail(saveError)
                                } else {
                                    // The upload runs only after the save succeeds, so the photo
                                    // exists before its file is sent.
                                    tpgConfirmationPhoto.upload { uploadedFile, uploadResponse, uploadError ->
                                        if (uploadError != null) {
                                            fail(uploadError)
                                        } else {
                                            if (item.dispatchType == TpgDispatchOrder.DispatchType.Dropoff)
                                            {
                                                // Only a booking already held by the reference is
                                                // notified; if it is null, the notification is
                                                // skipped without loading it.
                                                val booking = item.booking?.actualObject
                                                if (booking != null) {
                                                    // The notification's outcome does not affect the
                                                    // form: errors are only logged, and Completed is set
                                                    // without waiting for this callback.
                                                    booking.notifyCompletion { commandResult, commandResponse, commandError ->
                                                        commandError?.let { error ->
                                                            Log.e("DispatchOrderCompletion", "Booking notifyCompletion command error: ${error.localizedMessage}")
                                                        }
                                                    }
                                                }
                                            }

                                            state = State.Completed(item)
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    fail(error ?: Exception("Encountered unknown error while loading Dispatch Order with ID: ${item.id}"))
                }
            }
        }
    }

    fun back() {
        // A general error returns to the form for another try; without a loaded order there is no
        // form, so the form is left.
        when (val state = state) {
            is State.ShowingError -> this.state = state.item?.let { State.Presenting(it) } ?: State.Completed(null)
            is State.ShowingJobCompletedError -> this.state = State.Completed(state.item)
            else -> Unit
        }
    }

    fun dismiss() {
        // Only a presenting form can be dismissed, so a dismiss during verifying or saving cannot
        // interrupt the chain.
        val state = state
        if (state is State.Presenting)
        {
            this.state = State.Completed(state.item)
        }
    }
}

/*
 * Drives a driver's dispatch-order list through loading, paging, error, detail and exit states,
 * exposing each step as an observable State. refresh builds a paged query for one dispatch status,
 * limited to orders whose driver is the current user's driver profile, and loadNext fetches
 * further pages of that same query. Both completions go through success or fail, which only act
 * while the state is Loading, so late callbacks are ignored. For assigned orders, success also
 * narrows the rows to today's work and hides dropoffs whose pickup is listed. back and retry
 * return to Presenting.
 */
package com.melvonix.tpg.driver.android.feature.tpgdispatchorder.list

import android.util.Log
import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.crud.ScalarFilter
import com.melvonix.firmament.crud.ScalarFilterOperator
import com.melvonix.firmament.crud.descending
import com.melvonix.firmament.domain.startOfDay
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.domain.byOffsetting
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder
import com.melvonix.tpg.domain.logistics.jobDate
import com.melvonix.tpg.domain.profiles.tpgDriverProfile
import java.util.Date
import java.util.UUID

class TpgDispatchOrderListStateMachine : ObservableStateMachine<TpgDispatchOrderListStateMachine.State>(State.Start) {
    /**
     * Shared by refresh, loadNext and both completion callbacks. Presenting is only reachable
     * after a refresh has assigned it, so loadNext never reads it uninitialised.
     */
    private lateinit var query: OMQuery<TpgDispatchOrder>

    /**
     * Ignored while Loading, ShowingError, ShowingDetail or Completed, so a request already in
     * flight is never doubled.
     */
    fun refresh(dispatchStatus: TpgDispatchOrder.DispatchStatus) {
        when (state) {
            is State.Start, is State.Presenting -> {
                // Set before the query is built so that fail, which needs the Loading state, can
                // report a missing driver profile.
                setState(State.Loading(dispatchStatus))
                this.query = OMQuery<TpgDispatchOrder>(
                    objectType = TpgDispatchOrder::class.java
                ).where(
                    filter = ScalarFilter(
                        property = TpgDispatchOrder::dispatchStatus,
                        filterOperator = ScalarFilterOperator.Equals(dispatchStatus)
                    )
                ).limit(
                    itemCount = 10
                ).include(
                    TpgDispatchOrder::booking,
                    TpgDispatchOrder::vehicle,
                    TpgDispatchOrder::driver,
                    TpgDispatchOrder::fromAddress,
                    TpgDispatchOrder::toAddress
                ).includeNamed(
                    "booking.quotation",
                    "booking.quotationRequest",
                    "booking.quotationRequest.item",
                    "booking.quotationRequest.item.photos"
                )
                // Each of the four where calls pairs a pickupAt bound with a dropoffAt bound,
                // using the start of today (inclusive) and the start of tomorrow (exclusive) as
                // the limits.
                if (dispatchStatus == TpgDispatchOrder.DispatchStatus.Assigned) {
                    // Restrict assigned orders by pickup and dropoff times relative to today
                    val theStartOfToday = Date().startOfDay()
                    // The end of today is midnight of the next day, used as an exclusive upper
                    // bound.
                    val theEndOfToday = theStartOfToday.byOffsetting(days = 1)
                    this.query.where(
                        filter = ScalarFilter(
                            property = TpgDispatchOrder::pickupAt,
                            filterOperator = ScalarFilterOperator.MoreThan(theStartOfToday, inclusive = true)
                        ),
                        ScalarFilter(
                            property = TpgDispatchOrder::dropoffAt,
                            filterOperator = ScalarFilterOperator.MoreThan(theStartOfToday, inclusive = true)
                        )
                    ).where(
                        filter = ScalarFilter(
                            property = TpgDispatchOrder::pickupAt,
                            filterOperator = ScalarFilterOperator.MoreThan(theStartOfToday, inclusive = true)
                        ),
                        ScalarFilter(
                            property = TpgDispatchOrder::dropoffAt,
                            filterOperator = ScalarFilterOperator.LessThan(theEndOfToday, inclusive = false)
                        )
                    ).where(
                        filter = ScalarFilter(
                            property = TpgDispatchOrder::pickupAt,
                            filterOperator = ScalarFilterOperator.LessThan(theEndOfToday, inclusive = false)
                        ),
                        ScalarFilter(
                            property = TpgDispatchOrder::dropoffAt,
                            filterOperator = ScalarFilterOperator.MoreThan(theStartOfToday, inclusive = true)
                        )
                    ).where(
                        filter = ScalarFilter(
                            property = TpgDispatchOrder::pickupAt,
                            filterOperator = ScalarFilterOperator.LessThan(theEndOfToday, inclusive = false)
                        ),
                        ScalarFilter(
                            property = TpgDispatchOrder::dropoffAt,
                            filterOperator = ScalarFilterOperator.LessThan(theEndOfToday, inclusive = false)
                        )
                    )
                } else if (dispatchStatus == TpgDispatchOrder.DispatchStatus.Completed) {
                    // Completed orders are listed with the most recently modified first.
                    this.query.sortBy(TpgDispatchOrder::modifiedAt.descending())
                }
                // Without a driver profile the state becomes ShowingError and no query runs.
                val currentTpgProfile = (OMUniverse.shared().currentUser?.user?.tpgDriverProfile ?: run {
                    fail(error = Exception("Missing driver profile."))
                    return
                })
                this.query.where(
                    filter = ScalarFilter(
                        property = TpgDispatchOrder::driver,
                        filterOperator = ScalarFilterOperator.Equals(value = OMReference(currentTpgProfile))
                    )
                )
                // The first page is requested with a limit of 10 items; later pages come from
                // loadNext.
                this.query.execute { error ->
                    when (val theError = error) {
                        null -> {
                            success(objects = this.query.resultObjects.toList())
                        }
                        else -> {
                            fail(error = theError)
                        }
                    }
                }
            }
            else -> {}
        }
    }

    fun loadNext() {
        // Paging is only allowed from Presenting and only while the query reports another page.
        val currentState = (state as? State.Presenting)?: return
        if (!this.query.hasNextPage) {
            return
        }
        // Moving to Loading blocks further loadNext and refresh calls until this page completes.
        setState(State.Loading(currentState.dispatchStatus))
        Log.d("OnScrollListener", "loadNext()")
        this.query.nextResults { error ->
            when (val theError = error) {
                null -> {
                    // The whole resultObjects list is passed on, and success rebuilds the items
                    // from it.
                    success(objects = this.query.resultObjects.toList())
                }
                else -> {
                    fail(error = theError)
                }
            }
        }
    }

    /**
     * Release runs for every order's booking before the state check, so it also happens for
     * ignored results.
     */
    private fun success(objects: List<TpgDispatchOrder>) {
        for (dispatchOrder in objects) {
            OMUniverse.shared().release(obj = dispatchOrder.booking?.actualObject)
        }
        // A result arriving when the state is no longer Loading is dropped.
        when (val currentState = (state as? State.Loading)) {
            null -> {
                return
            }
            else -> {
                if (currentState.dispatchStatus == TpgDispatchOrder.DispatchStatus.Assigned) {
                    // Booking ids of pickup orders on this result, used to suppress their dropoffs
                    // below.
                    val includedBookingIds = arrayListOf<UUID>()
                    for (dispatchOrder in objects) {
                        if (dispatchOrder.dispatchType == TpgDispatchOrder.DispatchType.Pickup) {
                            val bookingId = (dispatchOrder.booking?.id ?: continue)
                            includedBookingIds.add(bookingId)
                        }
                    }
                    // A dropoff is only listed when its booking has no listed pickup and the pickup is completed
                    val filteredItems = arrayListOf<TpgDispatchOrder>()
                    for (dispatchOrder in objects) {
                        if (dispatchOrder.dispatchType == TpgDispatchOrder.DispatchType.Dropoff) {
                            if (dispatchOrder.booking?.id !in includedBookingIds) {
                                if (dispatchOrder.booking?.actualObject?.dispatchOrdersPickupCompleted == true) {
                                    filteredItems.add(dispatchOrder)
                                }
                            }
                        } else {
                            // Pickups and any other dispatch type always stay in the list.
                            filteredItems.add(dispatchOrder)
                        }
                    }
                    setState(
                        State.Presenting(
                            items = filteredItems.sortedBy {
                                // Assigned orders are shown in jobDate order rather than server
                                // order.
                                it.jobDate
                            },
                            dispatchStatus = currentState.dispatchStatus
                        )
                    )
                } else {
                    // For other statuses the server order is kept, including the modifiedAt sort
                    // for Completed.
                    setState(
                        State.Presenting(items = objects, dispatchStatus = currentState.dispatchStatus)
                    )
                }
            }
        }
    }

    private fun fail(error: Exception) {
        // Failures are only reported while loading; otherwise they are discarded.
        val currentState = (state as? State.Loading)?: return
        setState(
            State.ShowingError(error = error, dispatchStatus = currentState.dispatchStatus)
        )
    }

    /**
     * The current items are carried into ShowingDetail so back can restore the list without
     * reloading first.
     */
    fun showDetail(item: TpgDispatchOrder) {
        val currentState = (state as? State.Presenting)?: return
        setState(
            State.ShowingDetail(item = item, items = currentState.items, dispatchStatus = currentState.dispatchStatus)
        )
    }

    /**
     * Drops rows whose order now has a different dispatch status, shows them at once, then reloads
     * the list.
     */
    fun back() {
        when (val currentState = state) {
            is State.Presenting -> {
                setState(
                    State.Presenting(
                        items = currentState.items.filter {
                            (OMReference(it).actualObject?.dispatchStatus == currentState.dispatchStatus)
                        },
                        dispatchStatus = currentState.dispatchStatus
                    )
                )
                // refresh accepts Presenting, so this immediately moves the state to Loading.
                refresh(dispatchStatus = currentState.dispatchStatus)
            }
            is State.ShowingDetail -> {
                setState(
                    State.Presenting(
                        items = currentState.items.filter {
                            (OMReference(it).actualObject?.dispatchStatus == currentState.dispatchStatus)
                        },
                        dispatchStatus = currentState.dispatchStatus
                    )
                )
                refresh(dispatchStatus = currentState.dispatchStatus)
            }
            else -> {}
        }
    }

    fun retry() {
        // Clears the list and returns to Presenting without running a query; a later refresh or
        // back then reloads it.
        val currentState = (state as? State.ShowingError)?: return
        setState(
            State.Presenting(
                items = emptyList(),
                dispatchStatus = currentState.dispatchStatus
            )
        )
    }

    /**
     * Completed is final here: no method moves the machine out of it.
     */
    fun dismiss() {
        when (state) {
            is State.Presenting -> {
                setState(State.Completed)
            }
            else -> {}
        }
    }

    /**
     * Every state except Start and Completed carries the dispatch status, so each transition can
     * keep querying the same status.
     */
    sealed class State: FSMState {
        object Start: State()
        data class Loading(val dispatchStatus: TpgDispatchOrder.DispatchStatus): State()
        data class ShowingError(val error: Exception, val dispatchStatus: TpgDispatchOrder.DispatchStatus): State()
        /**
         * items holds the rows as shown, after the assigned-order filtering and sorting in
         * success.
         */
        data class Presenting(val items: List<TpgDispatchOrder>, val dispatchStatus: TpgDispatchOrder.DispatchStatus): State()
        /**
         * item is the order being viewed; items and dispatchStatus let back rebuild the list.
         */
        data class ShowingDetail(val item: TpgDispatchOrder, val items: List<TpgDispatchOrder>, val dispatchStatus: TpgDispatchOrder.DispatchStatus): State()

        object Completed: State()
    }
}

package com.melvonix.firmament.statemachine

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

/**
 * Finite state machine view model that holds its state [S] in a LiveData; UI observes the LiveData.
 */
@Suppress("unused")
abstract class ObservableStateMachine<S : FSMState>(
    private val startState: S,
) : ViewModel(), FiniteStateMachine<S> {

    val liveState = MutableLiveData<S>()

    init {
        // Set at construction so the first observer gets the start state immediately.
        liveState.value = startState
    }

    /**
     * Falls back to startState while the LiveData value is null.
     */
    override var state: S
        get() = liveState.value ?: startState
        set(value) { liveState.value = value }

    /**
     * LiveData requires this setter to run on the main thread.
     */
    @JvmName("changeState")
    fun setState(newValue: S) {
        liveState.value = newValue
    }

    /** Observe state changes, bound to [owner]'s lifecycle. */
    fun observe(owner: LifecycleOwner, observer: Observer<S>) {
        liveState.observe(owner, observer)
    }

    /**
     * Removes every observer registered with this owner.
     */
    fun removeObserver(owner: LifecycleOwner) {
        liveState.removeObservers(owner)
    }
}

package com.melvonix.firmament.statemachine

/** Errors raised by finite state machines, e.g. when a state transition is invalid. */
sealed class FSMError {

    /**
     * Extends Error rather than FSMError, so this object can be thrown.
     */
    object INVALID_STATE_TRANSITION : Error()
}

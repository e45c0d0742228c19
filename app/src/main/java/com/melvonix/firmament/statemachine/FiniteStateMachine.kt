package com.melvonix.firmament.statemachine

/** A finite state machine with typed transitions and state. */
interface FiniteStateMachine<out T : FSMState> : FSMTransitions {

    /**
     * Because T is covariant, a machine of a narrower state type can be used where a broader one
     * is expected.
     */
    val state: T
}

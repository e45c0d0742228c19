package com.melvonix.firmament.statemachine

/**
 * A component that can render the states of a finite state machine.
 */
fun interface FSMStateRenderer<in T : FSMState> {

    /**
     * Because T is contravariant, a renderer of a broader state type can render narrower states.
     */
    fun render(state: T)
}

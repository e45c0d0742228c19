package com.melvonix.firmament.statemachine

/**
 * Transitions of a list state machine.
 */
interface ListTransitions<Type> : FSMTransitions {

    /** Request the list's items again. */
    fun refresh()

    /** The list request completed successfully with [items]. */
    fun success(items: Array<Type>)

    /** The list request failed with [error]. */
    fun fail(error: Exception)

    /**
     * Go back, passing the items array to present.
     */
    fun back(items: Array<Type>)

    fun dismiss()

    fun retry()
}

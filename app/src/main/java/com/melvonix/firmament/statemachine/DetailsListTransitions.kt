package com.melvonix.firmament.statemachine

/** Transitions that let the user display an item's details. Extends [ListTransitions]. */
interface DetailsListTransitions<Type> : ListTransitions<Type> {

    /**
     * Called with one item of the list whose details should be shown.
     */
    fun displayDetails(item: Type)
}

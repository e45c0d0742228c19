package com.melvonix.firmament.statemachine

/** Transitions that let the user select an item to view. Extends [ListTransitions]. */
interface SelectableListTransitions<Type> : ListTransitions<Type> {

    /**
     * Called with the item the user picks from the list.
     */
    fun selectItem(item: Type)
}

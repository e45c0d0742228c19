/*
 * Lists the states a list screen moves through, from start and loading to presenting, error,
 * detail and a completed result.
 */
package com.melvonix.firmament.statemachine

/** State for a presentable list of [Type] items. Implements [FSMListState]. */
sealed class ListState<Type> : FSMListState {

    /**
     * Start and Loading are plain classes, so two separate instances never compare equal.
     */
    class Start<Type> : ListState<Type>()
    class Loading<Type> : ListState<Type>()
    data class Presenting<Type>(val items: Array<Type>) : ListState<Type>()
    data class ShowingError<Type>(val error: Exception) : ListState<Type>()
    data class ShowingDetail<Type>(val item: Type, val items: Array<Type>) : ListState<Type>()
    data class Completed<Type>(val result: Type) : ListState<Type>()
}

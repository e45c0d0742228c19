/*
 * Turns a property reference into a sort direction keyed only by the property's name.
 */
package com.melvonix.firmament.crud

import kotlin.reflect.KProperty1

fun <T, U: Comparable<U>> KProperty1<T, U?>.ascending(): SortDirection {
    return SortDirection.Ascending(this.name)
}
fun <T, U: Comparable<U>> KProperty1<T, U?>.descending(): SortDirection {
    return SortDirection.Descending(this.name)
}

/*
 * Contract for any view that can be bound to a value.
 */
package com.melvonix.firmament.view

interface ViewProtocol<in T> {
    fun configure(item: T)
}

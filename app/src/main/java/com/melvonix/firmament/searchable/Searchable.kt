package com.melvonix.firmament.searchable

import kotlin.reflect.KProperty1

/**
 * Model objects implementing [Searchable] expose a lowercase, comma-separated [searchIndex] built from the
 * values of their [searchableAttributes].
 *
 * Include all attributes of the model object other than arrays in the [searchableAttributes] array and they will
 * be part of the search index.
 *
 * For more complex cases, overriding the default implementation of [searchIndex] is also supported.
 */
interface Searchable {
    val searchableAttributes: Array<KProperty1<*, *>>

    fun searchIndex(): String {
        // A null attribute value is written as the text "null". The cast is needed because a
        // star-projected property cannot be read with this receiver.
        return searchableAttributes.joinToString(separator = ",") { attribute ->
            @Suppress("UNCHECKED_CAST")
            "${(attribute as KProperty1<Any, *>).get(this)}".toLowerCase()
        }
    }
}

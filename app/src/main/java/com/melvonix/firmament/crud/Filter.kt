/*
 * Pairs a server-side filter expression with an equivalent in-memory predicate over one property.
 */
package com.melvonix.firmament.crud

import com.melvonix.firmament.objectmodel.OMObject
import kotlin.reflect.KProperty1

interface Filter<OMObjectType: OMObject> {
    val query: String
    val property: KProperty1<OMObjectType, *>
    val propertyName: String
    val filterFunction: (obj: OMObjectType) -> Boolean
}

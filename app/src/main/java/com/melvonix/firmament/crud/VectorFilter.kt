/*
 * Builds a filter on a set-valued property from one of three set operators, giving both an
 * in-memory predicate and a query text fragment for the same test. The operator is matched once at
 * construction, so both results stay fixed. The query uses overridePropertyName when given, else
 * the property's name.
 */
package com.melvonix.firmament.crud

import com.melvonix.firmament.objectmodel.OMObject
import kotlin.reflect.KProperty1

class VectorFilter<OMObjectType: OMObject>(
    property: KProperty1<OMObjectType, Set<*>>,
    filterOperator: VectorFilterOperator,
    overridePropertyName: String? = null
): Filter<OMObjectType> {

    override val property: KProperty1<OMObjectType, *> = property

    override val propertyName: String = overridePropertyName ?: property.name

    private val operator: VectorFilterOperator = filterOperator

    /**
     * A null or non-Set property value yields false, because == true maps null to false. Example:
     * Contains({a}) on {a,b} is true, while Overlaps with an empty operand is always false.
     */
    override val filterFunction: (OMObjectType) -> Boolean = when(filterOperator) {
        is VectorFilterOperator.Contains -> { object_ ->
            (property.get(object_) as? Set<*>)?.containsAll(filterOperator.value) == true
        }
        is VectorFilterOperator.IsContainedBy -> { object_ ->
            (property.get(object_) as? Set<*>)?.let { filterOperator.value.containsAll(it) } == true
        }
        is VectorFilterOperator.Overlaps -> { object_ ->
            (property.get(object_) as? Set<*>)?.let { filterOperator.value.intersect(it).isNotEmpty() } == true
        }
    }

    override val query: String = when(filterOperator) {
        is VectorFilterOperator.Contains -> "($propertyName @> ${arrayLiteral(filterOperator.value)})"
        is VectorFilterOperator.IsContainedBy -> "($propertyName <@ ${arrayLiteral(filterOperator.value)})"
        is VectorFilterOperator.Overlaps -> "($propertyName && ${arrayLiteral(filterOperator.value)})"
    }

    /**
     * Each element is double-quoted with backslashes and double quotes escaped, and single quotes
     * doubled for the outer quoting; [a'b, c] gives '{"a''b","c"}', and an empty set gives '{}'.
     */
    private fun arrayLiteral(values: Collection<Any>): String =
        values.joinToString(",", prefix = "'{", postfix = "}'") { value ->
            val element = value.toString()
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("'", "''")
            "\"$element\""
        }
}

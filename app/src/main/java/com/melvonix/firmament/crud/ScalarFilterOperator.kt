/*
 * Represents one comparison against a scalar value as a closed set of cases, each exposing its
 * operand through value: null for the two null checks, the pattern string for Like.
 */
package com.melvonix.firmament.crud

sealed class ScalarFilterOperator(open val value: Any?) {
    object IsNull: ScalarFilterOperator(null)
    object IsNotNull: ScalarFilterOperator(null)
    data class Like(val format: String): ScalarFilterOperator(format)
    /**
     * Equals, NotEquals, LessThan and MoreThan override value with a typed Comparable operand, so
     * the base value and the case's value are the same object.
     */
    data class Equals<ValueType: Comparable<ValueType>>(override val value: ValueType): ScalarFilterOperator(value)
    data class NotEquals<ValueType: Comparable<ValueType>>(override val value: ValueType): ScalarFilterOperator(value)
    data class LessThan<ValueType: Comparable<ValueType>>(override val value: ValueType, val inclusive: Boolean): ScalarFilterOperator(value)
    data class MoreThan<ValueType: Comparable<ValueType>>(override val value: ValueType, val inclusive: Boolean): ScalarFilterOperator(value)
}

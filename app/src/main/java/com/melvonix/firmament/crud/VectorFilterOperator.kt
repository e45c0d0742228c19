package com.melvonix.firmament.crud

/**
 * Contains: the stored set is a superset of value. IsContainedBy: a subset. Overlaps: at least one
 * shared element.
 */
sealed class VectorFilterOperator(open val value: Collection<Any>) {

    /**
     * all of the operand values are contained by the set values
     */
    data class Contains(override val value: Set<Any>): VectorFilterOperator(value)

    /**
     * all of the operand values contains the set values
     */
    data class IsContainedBy(override val value: Set<Any>): VectorFilterOperator(value)

    /**
     * any of the operand values overlaps the set value
     */
    data class Overlaps(override val value: Set<Any>): VectorFilterOperator(value)
}

/*
 * Builds query filters from property references, pairing the property with an operator object.
 * Scalar comparisons produce a ScalarFilter, which turns that pair into an in-memory predicate and
 * a query string. Set-valued properties produce a VectorFilter instead. The null checks accept
 * nullable properties, while the comparison builders need a non-null property type.
 */
package com.melvonix.firmament.crud

import com.melvonix.firmament.objectmodel.OMObject
import kotlin.reflect.KProperty1

fun <T : OMObject, U : Comparable<U>> KProperty1<T, U?>.isNull(): ScalarFilter<T, U> = ScalarFilter(this, ScalarFilterOperator.IsNull)
fun <T : OMObject, U : Comparable<U>> KProperty1<T, U?>.isNotNull(): ScalarFilter<T, U> = ScalarFilter(this, ScalarFilterOperator.IsNotNull)

fun <T : OMObject, U : Comparable<U>> KProperty1<T, U>.equalsTo(other: U): ScalarFilter<T, U> = ScalarFilter(this, ScalarFilterOperator.Equals(other))
fun <T : OMObject, U : Comparable<U>> KProperty1<T, U>.notEquals(other: U): ScalarFilter<T, U> = ScalarFilter(this, ScalarFilterOperator.NotEquals(other))
/**
 * The second argument is the inclusive flag. False here gives a strict comparison, and true on the
 * next line gives the or-equal form. MoreThan follows the same pattern below.
 */
fun <T : OMObject, U : Comparable<U>> KProperty1<T, U>.lessThan(other: U): ScalarFilter<T, U> = ScalarFilter(this, ScalarFilterOperator.LessThan(other, false))
fun <T : OMObject, U : Comparable<U>> KProperty1<T, U>.lessThanOrEqualsTo(other: U): ScalarFilter<T, U> = ScalarFilter(this, ScalarFilterOperator.LessThan(other, true))
fun <T : OMObject, U : Comparable<U>> KProperty1<T, U>.moreThan(other: U): ScalarFilter<T, U> = ScalarFilter(this, ScalarFilterOperator.MoreThan(other, false))
fun <T : OMObject, U : Comparable<U>> KProperty1<T, U>.moreThanOrEqualsTo(other: U): ScalarFilter<T, U> = ScalarFilter(this, ScalarFilterOperator.MoreThan(other, true))
/**
 * Only String properties can use like, which ScalarFilter treats as a case-insensitive substring
 * match.
 */
fun <T : OMObject> KProperty1<T, String>.like(other: String): ScalarFilter<T, String> = ScalarFilter(this, ScalarFilterOperator.Like(other))

fun <T : OMObject> KProperty1<T, Set<Any>>.contains(other: Set<Any>): VectorFilter<T> = VectorFilter(this, VectorFilterOperator.Contains(other))
fun <T : OMObject> KProperty1<T, Set<Any>>.isContainedBy(other: Set<Any>): VectorFilter<T> = VectorFilter(this, VectorFilterOperator.IsContainedBy(other))
fun <T : OMObject> KProperty1<T, Set<Any>>.overlaps(other: Set<Any>): VectorFilter<T> = VectorFilter(this, VectorFilterOperator.Overlaps(other))

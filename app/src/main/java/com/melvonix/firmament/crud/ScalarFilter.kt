/*
 * Builds one scalar condition on an object property in two parallel forms: a predicate evaluated
 * against objects in memory, and an SQL-style fragment for a query string. Both are fixed in the
 * constructor by matching the same operator cases in the same order. A new operator therefore
 * needs a branch in each when.
 */
package com.melvonix.firmament.crud

import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.serialization.iso8601Format
import java.util.Date
import kotlin.NoWhenBranchMatchedException
import kotlin.reflect.KProperty1

class ScalarFilter<OMObjectType: OMObject, ValueType : Comparable<ValueType>> (property: KProperty1<OMObjectType, ValueType?>,
                                                                               filterOperator: ScalarFilterOperator,
                                                                               overridePropertyName: String? = null
): Filter<OMObjectType> {
    override val property: KProperty1<OMObjectType, *>
    override val propertyName: String
    override val filterFunction: (OMObjectType) -> Boolean
    override val query: String

    private val operator: ScalarFilterOperator

    init {
        this.property = property
        // The override only changes the name written into the query text; the predicate still
        // reads the property reference itself.
        this.propertyName = if (overridePropertyName != null) overridePropertyName else property.name

        this.operator = filterOperator
        // This cast is made once, for the range branches. It is null when the operator carries no
        // value or a value that is not Comparable, and then LessThan and MoreThan match nothing.
        val value = filterOperator.value as? Comparable<Any>
        this.filterFunction = when {
            filterOperator == ScalarFilterOperator.IsNull -> { objectModel -> property.get(objectModel) == null }
            filterOperator == ScalarFilterOperator.IsNotNull -> { objectModel -> property.get(objectModel) != null }
            // A null property value gives false. An operator value that is not text becomes the
            // empty string, which every non-null property string contains.
            filterOperator is ScalarFilterOperator.Like -> { objectModel ->
                filterOperator.value?.let { operatorValue ->
                    val objectModelStringValue = property.get(objectModel)?.toString()?.toLowerCase() ?: return@let false
                    val operatorStringValue = (operatorValue as? CharSequence ?: "").toString().toLowerCase()
                    objectModelStringValue.contains(operatorStringValue)
                } ?: false
            }
            filterOperator is ScalarFilterOperator.Equals<*> -> { objectModel -> property.get(objectModel) == filterOperator.value }
            filterOperator is ScalarFilterOperator.NotEquals<*> -> { objectModel -> property.get(objectModel) != filterOperator.value }
            // Both sides must be non-null. For example, with an operator value of 5, a property
            // value of 5 passes only when inclusive, and 3 passes either way.
            filterOperator is ScalarFilterOperator.LessThan<*> -> { objectModel ->
                val objectModelValue = property.get(objectModel) as Comparable<Any>?
                (objectModelValue != null && value != null) && if (filterOperator.inclusive) objectModelValue <= value else objectModelValue < value
            }
            filterOperator is ScalarFilterOperator.MoreThan<*> -> { objectModel ->
                val objectModelValue = property.get(objectModel) as Comparable<Any>?
                (objectModelValue != null && value != null) && if (filterOperator.inclusive) objectModelValue >= value else objectModelValue > value
            }
            else -> throw NoWhenBranchMatchedException()
        }
        this.query = when {
            filterOperator == ScalarFilterOperator.IsNull -> "($propertyName IS NULL)"
            filterOperator == ScalarFilterOperator.IsNotNull -> "($propertyName IS NOT NULL)"
            // Quotes are doubled first, then backslash, % and _ are escaped so they match
            // literally inside the %...% wrapper. For example, 50%_o'k becomes '%50\%\_o''k%'.
            filterOperator is ScalarFilterOperator.Like -> "($propertyName ILIKE '%${escapeLiteral(filterOperator.value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")}%')"
            filterOperator is ScalarFilterOperator.Equals<*> -> {
                // Dates go through iso8601Format rather than toString, so the literal is in ISO
                // 8601 form.
                if (filterOperator.value is Date) {
                    "($propertyName = '${(filterOperator.value as? Date)?.let {it.iso8601Format}}')"
                } else {
                    "($propertyName = '${escapeLiteral(filterOperator.value)}')"
                }
            }
            filterOperator is ScalarFilterOperator.NotEquals<*> -> {
                if (filterOperator.value is Date) {
                    "($propertyName != '${(filterOperator.value as? Date)?.let {it.iso8601Format}}')"
                } else {
                    "($propertyName != '${escapeLiteral(filterOperator.value)}')"
                }
            }
            filterOperator is ScalarFilterOperator.LessThan<*> -> {
                // The inclusive flag only picks the operator text. For example, LessThan(10, true)
                // on age renders (age <= '10'), with the value quoted like every other literal.
                if (filterOperator.value is Date) {
                    "($propertyName ${if (!filterOperator.inclusive) "<" else "<=" } '${(filterOperator.value as? Date)?.let {it.iso8601Format}}')"
                } else {
                    "($propertyName ${if (!filterOperator.inclusive) "<" else "<=" } '${escapeLiteral(filterOperator.value)}')"
                }
            }
            filterOperator is ScalarFilterOperator.MoreThan<*> -> {
                if (filterOperator.value is Date) {
                    "($propertyName ${if (!filterOperator.inclusive) ">" else ">=" } '${(filterOperator.value as? Date)?.let {it.iso8601Format}}')"
                } else {
                    "($propertyName ${if (!filterOperator.inclusive) ">" else ">=" } '${escapeLiteral(filterOperator.value)}')"
                }
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Doubling single quotes keeps a value such as O'Brien inside its literal as O''Brien. A null
     * value turns into the text null.
     */
    private fun escapeLiteral(value: Any?): String = value.toString().replace("'", "''")
}

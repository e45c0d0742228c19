/*
 * Pairs a property string with a sort order; the companion helpers build that string with
 * String.format before wrapping it.
 */
package com.melvonix.firmament.crud

sealed class SortDirection(val property: String) {
    class Ascending(property: String): SortDirection(property)
    class Descending(property: String): SortDirection(property)

    companion object {
        /**
         * For example, ascendingFormat("%s.%s", "a", "b") gives property "a.b".
         */
        fun ascendingFormat(format: String, vararg args: Any?) : SortDirection = Ascending(
            String.format(format, *args)
        )
        fun descendingFormat(format: String, vararg args: Any?) : SortDirection = Descending(
            String.format(format, *args)
        )
    }
}

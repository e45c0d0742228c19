/*
 * Comparator that orders countries by dial code, highest first, by swapping the compareValues
 * arguments.
 */
package com.melvonix.tpg.common.android.view.form

internal object DialCodeDescending : Comparator<PhoneForm.Country> {
    override fun compare(a: PhoneForm.Country, b: PhoneForm.Country): Int {
        return compareValues(b.dialCode, a.dialCode)
    }
}

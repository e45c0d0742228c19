/*
 * Parses PhoneForm's country JSON array into Country objects, one per element, sorted by name.
 */
package com.melvonix.tpg.common.android.view.form

import java.util.Locale
import org.json.JSONArray

internal object AllCountriesLoader : Function0<Array<PhoneForm.Country>> {
    override fun invoke(): Array<PhoneForm.Country> {
        return JSONArray(PhoneForm.COUNTRIES_JSON).run {
            // Lowercasing under Locale.US makes the sort ignore case and the device language.
            mutableListOf<PhoneForm.Country>().apply {
                (0 until length()).forEach { index -> add(PhoneForm.Country(this@run.getJSONObject(index))) }
            }.sortedBy { it.name.lowercase(Locale.US) }.toTypedArray()
        }
    }
}

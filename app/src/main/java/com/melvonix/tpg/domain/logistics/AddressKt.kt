/*
 * Extension properties that derive output forms from an `Address`: a WKT point string for
 * serialisation and a single comma-separated line for display.
 */
package com.melvonix.tpg.domain.logistics

import java.util.Locale

val Address.geolocationWkt
    get() = geolocation?.let {
        // `Locale.US` forces a decimal point whatever the device locale, and five decimals round,
        // for example, latitude 16.425849 to 16.42585, with longitude first.
        String.format(
            Locale.US,
            "POINT(%.5f %.5f)",
            it.longitude,
            it.latitude
        )
    }

/**
 * Builds the display line from street parts split on commas, then extended address, "postal
 * locality", region and country. Each is added only if non-blank and not already an exact entry.
 * For example, street "12 Main St, Apt 4", postal "560001", locality "Pune" and country "India"
 * give "12 Main St, Apt 4, 560001 Pune, India".
 */
val Address.displayString
    get () : String = (streetAddress ?: "")
        .split(",")
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .toMutableList()
        .also { components ->

            val ext = extendedAddress?.trim()
            if (ext != null && ext.isNotBlank() && components.contains(ext).not()) {
                components.add(ext)
            }

            // If both postal code and locality are null or blank, the joined value is blank and is
            // skipped.
            listOf(postalCode?.trim(), locality?.trim()).filterNotNull().joinToString(" ").trim()
                .also { value ->
                    if (value.isNotBlank() && components.contains(value).not()) {
                        components.add(value)
                    }
                }

            val sta = region?.trim()
            if (sta != null && sta.isNotBlank() && components.contains(sta).not()) {
                components.add(sta)
            }

            val ctr = country?.trim()
            if (ctr != null && ctr.isNotBlank() && components.contains(ctr).not()) {
                components.add(ctr)
            }

        }.joinToString(", ").let {
            // The title is prefixed unless it already appears anywhere as a substring; a title
            // "Main" would not be added to "12 Main St".
            title?.trim()?.run {
                if (it.contains(this).not()) {
                    "$this, $it"
                } else {
                    it
                }
            } ?: it
        }

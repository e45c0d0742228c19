/*
 * Adds helpers to TpgItem for checking dimensions and building display text, compiled under the
 * JVM class name TpgItemKt.
 */
@file:JvmName("TpgItemKt")

package com.melvonix.tpg.domain.logistics

fun TpgItem.isDimensionsAvailable(): Boolean {
    // Null counts as 0, so length, width and height must all be strictly positive; weight plays no
    // part.
    return (length ?: 0.0) > 0.0 && (width ?: 0.0) > 0.0 && (height ?: 0.0) > 0.0
}

fun TpgItem.dimensions(unit: String? = null): String {
    // The same unit follows every number, so 2.0, 1.25 and 0.5 with "m" give "L 2.0m x W 1.3m x H
    // 0.5m".
    return "L %.1f%s x W %.1f%s x H %.1f%s".format(
        length,
        unit ?: "",
        width,
        unit ?: "",
        height,
        unit ?: ""
    )
}

val TpgItem.formattedManpower: String
    get() = when (requiredManpower) {
        1 -> "Driver Help With Loading"
        2 -> "Driver + 1 Helper"
        3 -> "Driver + 2 Helper"
        else -> "None - Transport Only"
    }

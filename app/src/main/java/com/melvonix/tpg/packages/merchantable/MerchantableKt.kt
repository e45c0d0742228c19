/*
 * Formats a Merchantable's cent price as a two-decimal string with a fixed prefix.
 */
@file:JvmName("MerchantableKt")

package com.melvonix.tpg.packages.merchantable

import java.text.NumberFormat

/**
 *  Returns the display price in 2 decimal places.
 */
val Merchantable.displayPrice: String
    get() {
        val format = NumberFormat.getInstance()
        format.isGroupingUsed = false
        format.minimumFractionDigits = 2
        format.maximumFractionDigits = 2
        // For example, 1999 gives 19.99 and then "RM19.99", and 123456 gives "RM1234.56" because
        // grouping is off.
        val dollars = this.priceInCents / 100.0

        return "RM" + format.format(dollars)
    }

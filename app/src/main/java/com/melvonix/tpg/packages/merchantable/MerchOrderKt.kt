/*
 * Formats an Int of cents as a dot-decimal string with two fraction digits, for example 1234 gives
 * "12.34".
 */
@file:JvmName("MerchOrderKt")

package com.melvonix.tpg.packages.merchantable

import java.text.DecimalFormat

val Int.formattedIpayAmountFromCents: String
    get() {
        val df = DecimalFormat("#.00")
        val dfs = df.decimalFormatSymbols
        dfs.groupingSeparator = ','
        dfs.decimalSeparator = '.'

        df.decimalFormatSymbols = dfs
        return df.format(this / 100.0)
    }

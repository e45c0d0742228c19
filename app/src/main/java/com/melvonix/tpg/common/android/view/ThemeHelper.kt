/*
 * Resolves a theme attribute, following references, and returns the resolved value's raw data,
 * such as a color int.
 */
package com.melvonix.tpg.common.android.view

import android.content.Context
import android.util.TypedValue

object ThemeHelper {

    fun getThemeColor(context: Context, attribute: Int): Int {
        val typedValue = TypedValue()
        context.theme.resolveAttribute(attribute, typedValue, true)
        return typedValue.data
    }

}

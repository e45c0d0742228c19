/*
 * Resolves AppTheme colors to color integers through ContextCompat.getColor, with shortcuts that
 * take the Context from a View or from a Fragment.
 */
@file:JvmName("AppThemeKt")

package com.melvonix.tpg.common.android.view

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

fun AppTheme.Color.colorValue(context: Context): Int = ContextCompat.getColor(context, this.resourceId)

fun View.appColor(color: AppTheme.Color): Int {
  return color.colorValue(context)
}

/**
 * requireContext throws IllegalStateException when the fragment is not attached, so call this only
 * while it is attached.
 */
fun Fragment.appColor(color: AppTheme.Color): Int {
  return color.colorValue(requireContext())
}

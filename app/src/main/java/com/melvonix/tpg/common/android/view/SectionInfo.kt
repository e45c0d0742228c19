/*
 * Describes one section: its item layout, the spacing between items, and an inset that defaults to
 * zero.
 */
package com.melvonix.tpg.common.android.view

import android.graphics.Rect

import androidx.annotation.LayoutRes

data class SectionInfo (
    @LayoutRes
    val layoutResource: Int,
    val interItemSpacing: Rect,
    val inset: Rect = Rect(0, 0, 0, 0)
)

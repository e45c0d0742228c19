@file:JvmName("GridSpacerDecorationKt")

package com.melvonix.tpg.common.android.view

import android.content.Context
import android.graphics.Rect
import com.melvonix.tpg.common.android.utils.convertDpToPixels

/**
 * Converts the dp values specified in this Rect to pixels
 *
 * @param context The context to be used to convert dimension values
 * @return A Rect with the values in pixels
 */
internal fun Rect.dpToPixels(context: Context): Rect {
  // Returns a new Rect with each side converted separately; the receiver keeps its dp values, so
  // SectionInfo rects stay unchanged.
  return Rect(
    context.convertDpToPixels(left),
    context.convertDpToPixels(top),
    context.convertDpToPixels(right),
    context.convertDpToPixels(bottom)
  )
}

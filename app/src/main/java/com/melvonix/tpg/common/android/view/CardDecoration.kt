/*
 * Draws a white card behind each adapter section of a RecyclerView and spaces items so the cards
 * have padding and gaps between them. Both methods walk the sections of a DataAdapterProtocol
 * adapter, turning per-section item counts into flat adapter position ranges. getItemOffsets adds
 * room above a section's first row and below the final item. onDraw fills the rectangle from the
 * section's first to its last attached child, stretched by the same paddings. With any other
 * adapter type nothing is drawn or offset.
 */
package com.melvonix.tpg.common.android.view

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.firmament.view.adapter.DataAdapterProtocol
import com.melvonix.tpg.common.android.R

class CardDecoration(
  private val paddingTop: Int,
  private val paddingBottom: Int,
  private val interSectionSpacing: Int
) : RecyclerView.ItemDecoration() {
  override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
    super.onDraw(c, parent, state)

    // Children are matched to adapter positions in the lookups below.
    val children = parent.children.toList()

    if (children.isEmpty()) return

    (parent.adapter as? DataAdapterProtocol)?.apply {
      // Starts at -1 so the pre-increment below makes section 0 begin at position 0; for item
      // counts 3 and 2 the ranges are 0..2 and 3..4.
      var cumulativeItemCount = -1

      for (section in 0 until sectionCount()) {
        val sectionStartPosition = ++cumulativeItemCount
        val sectionEndPosition = itemCount(section) + cumulativeItemCount - 1

        val background = Paint().apply {
          this.color = ContextCompat.getColor(
            OMUniverse.shared().context,
            R.color.colorWhite1
          )
        }

        // Adapter positions are searched among attached children only, so a section scrolled
        // partly off screen has no matching child and yields null.
        val sectionTop = children.firstOrNull { parent.getChildAdapterPosition(it) == sectionStartPosition }
          ?.let { it.top - paddingTop }
        val sectionBottom = children.firstOrNull { parent.getChildAdapterPosition(it) == sectionEndPosition }
          ?.let { it.bottom + paddingBottom }

        // Only draw when both the first and last views of the section are attached
        if (sectionTop != null && sectionBottom != null) {
          val sectionLayer = Rect(
            parent.left,
            sectionTop,
            parent.right,
            sectionBottom
          )

          c.drawRect(sectionLayer, background)
        }

        cumulativeItemCount = sectionEndPosition
      }
    }
  }

  override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
    super.getItemOffsets(outRect, view, parent, state)

    (parent.adapter as? DataAdapterProtocol)?.apply {
      val itemPosition = parent.getChildAdapterPosition(view)
      var cumulativeItemCount = -1
      for (section in 0 until sectionCount()) {
        val sectionStartPosition = ++cumulativeItemCount
        val sectionEndPosition = itemCount(section) + cumulativeItemCount - 1
        if (itemPosition in sectionStartPosition..sectionEndPosition) {
          // Columns come from the span size of the section's first item: spanCount 4 with span
          // size 2 gives 2 columns, and a non-grid layout manager counts as 1 column.
          val sectionColumnCount =
            (parent.layoutManager as? GridLayoutManager)?.let { it.spanCount / it.spanSizeLookup.getSpanSize(sectionStartPosition) } ?: 1
          val sectionEndGridPosition = sectionStartPosition + sectionColumnCount

          // Only a section's first row gets a top offset; with 2 columns and a section starting at
          // 3, positions 3 and 4 qualify.
          if (itemPosition in sectionStartPosition until sectionEndGridPosition) {
            // Sections after the first reserve the previous card's bottom padding, the gap, and
            // this card's top padding, matching how far onDraw extends each card beyond its
            // children.
            outRect.top = if (section > 0) paddingTop + paddingBottom + interSectionSpacing else paddingTop
            if (itemPosition == sectionEndPosition && section == sectionCount() - 1) outRect.bottom = paddingBottom

            return
          }

          // Only the last item of the last section gets bottom room; inner sections rely on the
          // next section's top offset instead.
          if (itemPosition == sectionEndPosition && section == sectionCount() - 1) {
            outRect.bottom = paddingBottom

            return
          }
        }
        cumulativeItemCount = sectionEndPosition
      }
    }
  }
}

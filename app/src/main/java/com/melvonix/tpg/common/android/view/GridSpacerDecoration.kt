/*
 * Sets grid item spacing per section of a DataAdapterProtocol adapter, using the SectionInfo whose
 * layoutResource matches the item's view type. For each item it finds the section containing the
 * adapter position and the item's row and column within that section. It then splits the section's
 * insets and inter-item spacing so every column gets an equal share of the horizontal space.
 * Nothing happens unless the RecyclerView uses both a GridLayoutManager and such an adapter.
 */
package com.melvonix.tpg.common.android.view

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.firmament.view.adapter.DataAdapterProtocol

class GridSpacerDecoration(
  private val sections: List<SectionInfo>
) : RecyclerView.ItemDecoration() {
  override fun getItemOffsets(outRect: Rect, view: View, recyclerView: RecyclerView, state: RecyclerView.State) {
    (recyclerView.layoutManager as? GridLayoutManager)?.apply {
      (recyclerView.adapter as? DataAdapterProtocol)?.apply {
        val position = recyclerView.getChildAdapterPosition(view)

        if (position == RecyclerView.NO_POSITION) return
        var sectionStartPosition: Int? = null
        // An item spanning the full width gives one column; spanCount 3 with span size 1 gives
        // three.
        val columnCount = spanCount / spanSizeLookup.getSpanSize(position)
        var numberOfItemsPreviousToTheSection = 0
        var numberOfItemsPreviousToTheSectionBeforeThat = -1
        var positionInSection: Int = -1

        for (section in 0 until sectionCount()) {
          val itemCount = itemCount(section)
          val startPosition = numberOfItemsPreviousToTheSection
          val nextSectionStartPosition = startPosition + itemCount
          if (position in startPosition until nextSectionStartPosition) {
            positionInSection = position - startPosition
            sectionStartPosition = startPosition
            break
          } else {
            numberOfItemsPreviousToTheSectionBeforeThat = numberOfItemsPreviousToTheSection
            numberOfItemsPreviousToTheSection = nextSectionStartPosition
          }
        }

        // When no section contains the position, fall back to the start of the last section
        val firstPositionOfSection = sectionStartPosition ?: numberOfItemsPreviousToTheSectionBeforeThat

        // When a section's first item spans the full width it acts as a header, so later items
        // shift back one to start their grid at column 0 and row 0.
        if (positionInSection > 0 && firstPositionOfSection != position) {
          if (spanSizeLookup.getSpanSize(firstPositionOfSection) == spanCount) {
            positionInSection--
          }
        }

        // E.g. positionInSection 5 with 3 columns gives columnIndex 2 and rowIndex 1; only
        // rowIndex 0 gets inset.top.
        val columnIndex = positionInSection % columnCount
        val rowIndex = positionInSection / columnCount

        val viewType = recyclerView.getChildViewHolder(view).itemViewType

        // View types are compared with layout resource IDs; without a match, the insets and
        // spacing fall back to zero.
        val sectionInfo = sections.firstOrNull { section -> section.layoutResource == viewType }

        val inset = (sectionInfo?.inset?.dpToPixels(recyclerView.context)) ?: Rect()
        val interItemSpacing = sectionInfo?.interItemSpacing?.dpToPixels(recyclerView.context) ?: Rect()

        // This is each column's total left plus right offset: with insets 16/16, spacing 4/4 and 3
        // columns, (16 + 16 + 8 × 2) / 3 = 16, using integer division.
        val spaceOffsetDividedByColumns = (inset.left + inset.right + ((interItemSpacing.left + interItemSpacing.right) * (columnCount - 1))) / columnCount
        // Only the top row uses inset.top; later rows get the sum of the top and bottom spacing as
        // their gap.
        outRect.top = if (rowIndex == 0) inset.top else (interItemSpacing.bottom + interItemSpacing.top)
        // With those numbers, column 0 gets left 16 and right 0, the middle column 8 and 8, and
        // the last 0 and 16, so every gap between columns is 8 and each column gives up 16.
        outRect.left = if (columnIndex == 0) {
          inset.left
        } else if (columnIndex == columnCount - 1) {
          spaceOffsetDividedByColumns - inset.left
        } else {
          spaceOffsetDividedByColumns / 2
        }

        outRect.right = if (columnIndex == columnCount - 1) {
          inset.right
        } else if (columnIndex == 0) {
          spaceOffsetDividedByColumns - inset.right
        } else {
          spaceOffsetDividedByColumns / 2
        }
      }
    }
  }
}

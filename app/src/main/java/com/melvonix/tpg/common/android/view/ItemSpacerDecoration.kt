/*
 * Adds spacing around RecyclerView items according to the layout manager. In a grid, the gap
 * between columns is split and outer spacing goes on the first row and the edge columns. In a
 * linear list, outer spacing goes before the first and after the last item, with the gap between
 * the others. Grid is checked first because GridLayoutManager is a subclass of
 * LinearLayoutManager, and any other manager gets no offsets.
 */
package com.melvonix.tpg.common.android.view

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ItemSpacerDecoration(var interItemSpacing: Int, val externalSpacing: Int = 0): RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, recyclerView: RecyclerView, state: RecyclerView.State) {
        val itemPosition = recyclerView.getChildAdapterPosition(view)
        val gridLayoutManager = recyclerView.layoutManager as? GridLayoutManager
        if (gridLayoutManager != null) {
            val spanCount = gridLayoutManager.spanCount
            // With spanCount 3, position 4 gives column 1 and row 1, so it gets interItemSpacing
            // on top and half the gap on each side.
            val itemColumn = itemPosition % spanCount
            val itemRow = itemPosition / spanCount

            // Top offset
            if (itemRow == 0) {
                // Grid items never get a bottom offset, so the last row has no outer spacing below
                // it.
                outRect.top += externalSpacing
            } else {
                outRect.top += interItemSpacing
            }
            // Left offset
            if (itemColumn == 0) {
                outRect.left += externalSpacing
            } else {
                // Two neighbours each add half, so together they make the full gap; an odd gap
                // loses one pixel to integer division.
                outRect.left += interItemSpacing / 2
            }
            // Right offset
            if (itemColumn == spanCount - 1) {
                outRect.right += externalSpacing
            } else {
                outRect.right += interItemSpacing / 2
            }
        } else {
            val linearLayoutManager = recyclerView.layoutManager as? LinearLayoutManager
            if (linearLayoutManager != null) {
                when (linearLayoutManager.orientation) {
                    LinearLayoutManager.HORIZONTAL -> {
                        // Assigned rather than added, so this replaces the side's value. With
                        // three items, external 8 and gap 16, the lefts are 8, 16, 16 and the
                        // rights are 0, 0, 8.
                        outRect.left = if (itemPosition == 0) externalSpacing else interItemSpacing
                        outRect.right = if (itemPosition == linearLayoutManager.itemCount - 1) externalSpacing else 0
                    }
                    LinearLayoutManager.VERTICAL -> {
                        outRect.top = if (itemPosition == 0) externalSpacing else interItemSpacing
                        outRect.bottom = if (itemPosition == linearLayoutManager.itemCount - 1) externalSpacing else 0
                    }
                }
            }
        }
    }
}

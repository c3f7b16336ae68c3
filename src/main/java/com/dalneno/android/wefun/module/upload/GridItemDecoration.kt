/*
 * Spaces the items of a grid RecyclerView with a 3dp gap. For each child, getItemOffsets works out
 * whether it is first or last in its row and whether it sits in the last row. It uses the child's
 * position and the span count read from the GridLayoutManager; the row checks return false for any
 * other layout manager.
 */
package com.dalneno.android.wefun.module.upload

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.wefun.util2.dpToPx

class GridItemDecoration(ctx: Context) : RecyclerView.ItemDecoration() {

    private val spacing = ctx.dpToPx(3f)

    private fun getSpanCount(view: RecyclerView): Int {
        (view.layoutManager as? GridLayoutManager)?.let { manager ->
            return manager.spanCount
        }

        return -1
    }

    private fun isLastInRow(view: RecyclerView, spanCount: Int, child: View): Boolean {
        val position = view.layoutManager!!.getPosition(child)
        return (view.layoutManager as? GridLayoutManager)?.let { _ ->
            return ((position + 1) % spanCount) == 0
        } ?: false
    }

    private fun isFirstInRow(view: RecyclerView, spanCount: Int, child: View): Boolean {
        val position = view.layoutManager!!.getPosition(child)
        return (view.layoutManager as? GridLayoutManager)?.let { _ ->
            return (position % spanCount) == 0
        } ?: false
    }

    private fun isInLastRow(view: RecyclerView, spanCount: Int, child: View, itemCount: Int): Boolean {
        val position = view.layoutManager!!.getPosition(child)
        // Number of rows, rounded up: 7 items over 3 spans gives (6/3)+1 = 3 rows, so positions 6
        // and up are in the last row.
        val row = (itemCount - 1) / spanCount + 1
        return (view.layoutManager as? GridLayoutManager)?.let { manager ->
            // rows are counted from zero, row is the number of rows
            val currentRow = position / spanCount
            return  currentRow == row - 1
        } ?: false
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val spanCount = getSpanCount(parent)
        // Each item gives up (spanCount-1)/spanCount of one gap in total. For example, 3 spans
        // with 9px spacing give left = 18/3 = 6 before the position cases adjust it.
        var left = ((spanCount - 1) * spacing) / spanCount
        var right = 0
        val itemCount = parent.adapter!!.itemCount
        val top = 0
        // Only rows before the last get a bottom gap, so no spacing trails after the final row.
        val bottom = if (isInLastRow(parent, spanCount, view, itemCount)) 0 else spacing
        // With 9px spacing and 3 spans, the first item gets 0/6, the middle one 3/3 and the last
        // one 6/0. Every item loses 6px, and adjacent insets add to 9px.
        if (isFirstInRow(parent, spanCount, view)) {
            right = left
            left = 0
        } else if (isLastInRow(parent, spanCount, view)) {
            right = 0
        } else {
            left /= 2
            right = left
        }

        outRect.set(left, top, right, bottom)
    }
}

/*
 * Draws a grey line under each visible child of a RecyclerView, spanning the width between the
 * list's left and right padding. The drawable is loaded once at construction and reused, with its
 * bounds reset for each child on every draw pass.
 */
package com.dalneno.android.wefun.module.my

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.wefun.R

class GreyLineDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private var divider: Drawable

    init {
        divider = context.resources.getDrawable(R.drawable.grey_line_divider)
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)

            val params = child.layoutParams as RecyclerView.LayoutParams

            // The line starts just below the child's bottom margin and is as tall as the
            // drawable's intrinsic height; getItemOffsets is not overridden, so no extra space is
            // reserved for it.
            val top = child.bottom + params.bottomMargin
            val bottom = top + divider.intrinsicHeight

            divider.setBounds(left, top, right, bottom)
            divider.draw(canvas)
        }
    }
}

/*
 * Gives every RecyclerView item the same 2.5dp inset on all four sides, so neighbouring items sit
 * 5dp apart and the list edges get 2.5dp.
 */
package com.dalneno.android.wefun.module.upload

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.wefun.util2.dpToPx

class UniformSpaceDecoration(ctx: Context) : RecyclerView.ItemDecoration() {

    private val space = ctx.dpToPx(2.5f)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(space, space, space, space)
    }
}

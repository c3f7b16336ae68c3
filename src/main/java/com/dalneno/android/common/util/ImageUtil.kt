/*
 * Small view helpers kept in a singleton: a click-interval check, image detaching with optional
 * bitmap recycling, and an on-screen visibility test.
 */
package com.dalneno.android.common.util

import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView

object ImageUtil {

    private var lastClickTime: Long = 0

    fun isDoubleClick(): Boolean {
        val curTime = System.currentTimeMillis()
        // lastClickTime is shared by every caller, so any two calls 500 ms or less apart count as
        // a double click. Each call then resets the mark.
        val isDoubleClick = curTime - lastClickTime <= 500
        lastClickTime = curTime
        return isDoubleClick
    }

    fun recycleImage(iv: ImageView, recycle: Boolean = false) {
        val drawable = iv.drawable
        // The view drops its drawable before the bitmap is recycled, so it no longer draws that
        // bitmap.
        iv.setImageDrawable(null)
        if (recycle && drawable != null && drawable is BitmapDrawable) {
            drawable.bitmap?.let {
                if (!it.isRecycled) {
                    it.recycle()
                }
            }
        }
    }

    /**
     * A single rect is reused and overwritten on every call, and only the boolean result is
     * returned.
     */
    private val visibleRect: Rect = Rect()
    fun isViewVisible(view: View): Boolean {
        return view.getGlobalVisibleRect(visibleRect)
    }

}

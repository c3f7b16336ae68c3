/*
 * A ViewPager whose finger swiping is switched off by setting scroll to false; pages can still be
 * changed from code.
 */
package com.dalneno.android.wefun.module.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class NoScrollViewPager @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    var scroll = true

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (scroll) super.onInterceptTouchEvent(ev) else false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Returning true consumes the touch without calling super, so no page drag starts.
        return if (scroll) super.onTouchEvent(ev) else true
    }

}

package com.dalneno.android.wefun

import android.widget.Scroller
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Robolectric's clock stands still while the main looper runs its messages, so a Scroller driven by
 * reposting itself (the pull-to-refresh header) would never reach its end: here it jumps there.
 */
@Implements(Scroller::class)
class InstantScroller {
    @RealObject
    private lateinit var scroller: Scroller

    @Implementation
    fun computeScrollOffset(): Boolean {
        if (scroller.isFinished) {
            return false
        }
        scroller.abortAnimation()
        return true
    }
}

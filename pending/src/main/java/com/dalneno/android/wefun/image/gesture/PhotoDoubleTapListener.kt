package com.dalneno.android.wefun.image.gesture

import android.view.MotionEvent
import me.relex.photodraweeview.b_2

/**
 * Double tap zooms to the attacher's `d()` scale, or back to its `b()` scale once that is reached.
 */
class PhotoDoubleTapListener(attacher: me.relex.photodraweeview.a_2) : b_2(attacher) {

    override fun onDoubleTap(event: MotionEvent): Boolean {
        // Without an attacher the tap is not consumed.
        if (a == null) {
            return false
        }
        // Scaling exceptions are swallowed, and the tap still counts as handled.
        try {
            val scale = a!!.e()
            val x = event.x
            val y = event.y
            if (scale < a!!.d()) {
                a!!.a(a!!.d(), x, y, true)
            } else {
                a!!.a(a!!.b(), x, y, true)
            }
        } catch (e: Exception) {
            // scaling failures are ignored
        }
        return true
    }

}

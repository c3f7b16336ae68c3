package com.dalneno.android.wefun.image.gesture

import android.view.MotionEvent
import me.relex.photodraweeview.Attacher
import me.relex.photodraweeview.DefaultOnDoubleTapListener

/**
 * Double tap zooms to the attacher's medium scale, or back to its minimum scale once that is reached.
 */
class PhotoDoubleTapListener(attacher: Attacher) : DefaultOnDoubleTapListener(attacher) {

    override fun onDoubleTap(event: MotionEvent): Boolean {
        // Without an attacher the tap is not consumed.
        if (mAttacher == null) {
            return false
        }
        // Scaling exceptions are swallowed, and the tap still counts as handled.
        try {
            val scale = mAttacher!!.getScale()
            val x = event.x
            val y = event.y
            if (scale < mAttacher!!.getMediumScale()) {
                mAttacher!!.setScale(mAttacher!!.getMediumScale(), x, y, true)
            } else {
                mAttacher!!.setScale(mAttacher!!.getMinimumScale(), x, y, true)
            }
        } catch (e: Exception) {
            // scaling failures are ignored
        }
        return true
    }

}

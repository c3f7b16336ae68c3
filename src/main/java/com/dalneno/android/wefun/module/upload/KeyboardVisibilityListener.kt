/*
 * Reports soft keyboard visibility on each global layout pass by comparing the visible window
 * frame with the screen height, which is read once at construction.
 */
package com.dalneno.android.wefun.module.upload

import android.app.Activity
import android.graphics.Rect
import android.view.ViewTreeObserver
import com.dalneno.android.wefun.util2.getScreenHeight
import com.dalneno.android.wefun.util2.getScreenWidth
import kotlin.math.absoluteValue

class KeyboardVisibilityListener(ctx: Activity, onVisibility: (Boolean, Int, Int) -> Unit) : ViewTreeObserver.OnGlobalLayoutListener {

    private val activity = ctx
    private val screenWidth = activity.getScreenWidth()
    private val screenHeight = activity.getScreenHeight()
    private val windowRect = Rect()
    private var keyboardShown = false
    private val onVisibility = onVisibility

    override fun onGlobalLayout() {
        activity.window.decorView.getWindowVisibleDisplayFrame(windowRect)
        // the keyboard counts as shown when it covers more than a fifth of the screen
        val distance = screenHeight - windowRect.bottom
        // Example: on a 2000px screen the threshold is 400px. A visible frame ending at 1200 gives
        // a distance of 800, so the callback reports shown with half the screen width and 800;
        // otherwise it gets false and zeros.
        if (distance.absoluteValue > (screenHeight / 5)) {
            keyboardShown = true
            onVisibility(keyboardShown, screenWidth / 2, distance)
        } else {
            keyboardShown = false
            onVisibility(keyboardShown, 0, 0)
        }
    }

}

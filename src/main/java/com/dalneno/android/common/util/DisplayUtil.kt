package com.dalneno.android.common.util

import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.WindowManager

object DisplayUtil {

    /**
     * Get screen width in pixels.
     *
     * @param context active context.
     * @return the width in pixel.
     */
    @JvmStatic
    fun getScreenWidth(context: Context): Int {
        // Reflects the context's current configuration, so width and height swap when the screen
        // rotates.
        val dm = context.resources.displayMetrics
        return dm.widthPixels
    }

    /**
     * Get screen height in pixels.
     *
     * @param context active context.
     * @return the height in pixel.
     */
    @JvmStatic
    fun getScreenHeight(context: Context): Int {
        val dm = context.resources.displayMetrics
        return dm.heightPixels
    }

    /**
     * Uses system resources rather than a context and truncates toward zero: 3dp at density 1.5 is
     * 4.5, returned as 4.
     */
    @JvmStatic
    fun dpToPx(dp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().displayMetrics).toInt()
    }

    /**
     * Density is read from the default display through the window service, not from the context's
     * resources.
     */
    fun getDensity(context: Context): Float {
        val metrics = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        display.getMetrics(metrics)
        val isPortrait = display.width < display.height
        val width = if (isPortrait) display.width else display.height
        val height = if (isPortrait) display.height else display.width
        metrics.widthPixels = width
        metrics.heightPixels = height
        return metrics.density
    }
}

package com.dalneno.android.common.util.statusbar

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup

/**
 * Status bar helpers: notch detection, whether the content sits under the status bar, and dark or
 * light status bar icons.
 */
object StatusBarUtil {

    /**
     * True when the screen has a cutout. Known only for an attached Activity on API 28 and up.
     */
    @JvmStatic
    fun hasNotchInScreen(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < 28 || context !is Activity) {
            return false
        }
        return context.window.decorView.rootWindowInsets?.displayCutout != null
    }

    /**
     * false lets the content draw under the status bar.
     */
    @JvmStatic
    fun setRootViewFitsSystemWindows(activity: Activity, fitSystemWindows: Boolean) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val root = content.getChildAt(0) ?: content
        root.fitsSystemWindows = fitSystemWindows
        if (!fitSystemWindows) {
            activity.window.decorView.systemUiVisibility = activity.window.decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }

    /**
     * true gives dark status bar icons (for a light bar), false light ones. API 23 and up.
     */
    @JvmStatic
    fun setStatusBarDarkTheme(activity: Activity, dark: Boolean): Boolean {
        if (Build.VERSION.SDK_INT < 23) {
            return false
        }
        val decorView = activity.window.decorView
        decorView.systemUiVisibility = if (dark) {
            decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        return true
    }
}

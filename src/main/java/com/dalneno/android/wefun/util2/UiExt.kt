/*
 * Extensions for common UI chores: fragment toasts that do nothing and return null when no
 * activity is attached, screen size lookups, visibility toggles and dp-to-pixel conversion.
 */
package com.dalneno.android.wefun.util2

import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.fragment.app.Fragment

/**
 * One Point is overwritten by both screen-size lookups, and each reads its field right after
 * filling it.
 */
private val screenSize = Point()

fun Fragment.showToast(message: CharSequence): Toast? = activity?.run { Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() } }

fun Fragment.showToastRes(message: Int): Toast? = activity?.run { Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() } }

fun Fragment.showLongToast(message: CharSequence): Toast? = activity?.run { Toast.makeText(this, message, Toast.LENGTH_LONG).apply { show() } }

fun Context.getScreenWidth(): Int {
  val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
  wm.defaultDisplay.getSize(screenSize)
  return screenSize.x
}

fun Context.getScreenHeight(): Int {
  val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
  wm.defaultDisplay.getSize(screenSize)
  return screenSize.y
}

fun View.show() {
  this.visibility = View.VISIBLE
}

fun View.hide() {
  this.visibility = View.GONE
}

fun Context.dpToPx(dp: Float): Int {
  val density = this.resources.displayMetrics.density
  // toInt truncates: 1.5 dp at density 2.625 gives 3.9375, returned as 3.
  return (density * dp).toInt()
}

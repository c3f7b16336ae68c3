/*
 * Holds a single shared animation that rotates a view a full turn about its center every two
 * seconds, forever, at constant speed.
 */
package com.dalneno.android.wefun.util2

import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation

/**
 * 旋转动画
 */
object SpinAnimation {
  val spinAnimation: RotateAnimation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)

  init {
    spinAnimation.interpolator = LinearInterpolator()
    spinAnimation.duration = 2000
    spinAnimation.repeatCount = Animation.INFINITE
    spinAnimation.fillAfter = true
  }
}

/*
 * Provides a pull-to-refresh header whose icon bobs up and down while a refresh is running. As a
 * PtrUIHandler it receives refresh lifecycle callbacks from PtrFrameLayout, and only begin and
 * complete act on them. Begin starts one shared translate animation and complete later stops it.
 */
package com.dalneno.android.wefun.module.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import com.dalneno.android.wefun.AppResources
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.util2.dpToPx
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrUIHandler
import `in`.srain.cube.views.ptr.indicator.PtrIndicator

class RefreshHeaderView : FrameLayout, PtrUIHandler {

    /**
     * Moves only vertically, from -dpToPx(5f) to +dpToPx(5f); the constructor first touches it, so
     * it is built there.
     */
    private val anim: TranslateAnimation by lazy {
        TranslateAnimation(0f, 0f, -context.dpToPx( 5f).toFloat(), context.dpToPx( 5f).toFloat())
    }

    constructor(context: Context,
                attrs: AttributeSet?,
                defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, true)
        anim.interpolator = LinearInterpolator()
        // Each pass lasts 500 ms and reverses endlessly, so a full down-and-up cycle takes 1000 ms
        // until cleared; fillAfter holds the last offset.
        anim.duration = 500
        anim.repeatMode = Animation.REVERSE
        anim.repeatCount = Animation.INFINITE
        anim.fillAfter = true
    }

    constructor(context: Context) : this(context, null, 0)

    override fun onUIReset(layout: PtrFrameLayout) {

    }

    override fun onUIRefreshPrepare(layout: PtrFrameLayout) {

    }

    override fun onUIRefreshBegin(layout: PtrFrameLayout) {
        this.findViewById<ImageView>(AppResources.ViewIds.pull_to_refresh_icon_view).startAnimation(anim)
    }

    override fun onUIRefreshComplete(layout: PtrFrameLayout) {
        // Clearing waits 500 ms, one pass of the animation, so the icon keeps moving briefly after
        // the refresh completes.
        this.postDelayed( { findViewById<ImageView>(AppResources.ViewIds.pull_to_refresh_icon_view).clearAnimation() }, 500)
    }

    override fun onUIPositionChange(layout: PtrFrameLayout, isUnderTouch: Boolean, status: Byte, indicator: PtrIndicator) {

    }

}

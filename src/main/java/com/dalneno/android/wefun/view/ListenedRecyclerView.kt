/*
 * Extends RecyclerView to report child visibility to views implementing OnStateListener, but only
 * while enableListen is true. When scrolling settles to idle, it walks the children and passes
 * each listener the percentage VisibilityCalculator reports, via onPageSelected. On each
 * touch-down it walks them again, calling onRefresh. onlyScanFirstLevel limits both walks to the
 * direct children; otherwise they recurse through every nested ViewGroup.
 */
package com.dalneno.android.wefun.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.common.view.visibility.VisibilityCalculator

open class ListenedRecyclerView : RecyclerView {

    var enableListen = false

    /**
     * if onlyScanFirstLevel is true, only the first level of children is scanned
     * for an OnStateListener instance, otherwise nested children are scanned too
     */
    var onlyScanFirstLevel = false

    constructor(context: Context) : super(context) {
        initScrollListener()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initScrollListener()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initScrollListener()
    }

    /**
     * Each constructor calls this once, so every instance carries exactly one such scroll
     * listener.
     */
    private fun initScrollListener() {
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == SCROLL_STATE_IDLE && enableListen) {
                    checkExposure(this@ListenedRecyclerView)
                }
            }
        })
    }

    private fun checkExposure(group: ViewGroup) {
        val childCount = group.childCount
        for (i in 0 until childCount) {
            val child = group.getChildAt(i)
            // A child that is both a listener and a ViewGroup is notified and then also descended
            // into.
            if (child is OnStateListener) {
                child.onPageSelected(VisibilityCalculator.getInstance().getVisiblePercent(child))
            }
            if (child is ViewGroup && !onlyScanFirstLevel) {
                checkExposure(child)
            }
        }
    }

    private fun resetExposure(group: ViewGroup) {
        val childCount = group.childCount
        for (i in 0 until childCount) {
            val child = group.getChildAt(i)
            if (child is OnStateListener) {
                child.onRefresh()
            }
            if (child is ViewGroup && !onlyScanFirstLevel) {
                resetExposure(child)
            }
        }
    }

    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        // The event is dispatched first and its result is returned unchanged. The reset runs only
        // on ACTION_DOWN, so each new touch triggers onRefresh before the next idle scroll
        // triggers onPageSelected.
        val handled = super.dispatchTouchEvent(e)
        if (e.action == MotionEvent.ACTION_DOWN && enableListen) {
            resetExposure(this)
        }
        return handled
    }
}

package com.dalneno.android.wefun.image

import android.graphics.Matrix
import android.graphics.Rect
import com.facebook.drawee.drawable.ScalingUtils

/**
 * Scales by the larger of the two factors and pins the result to the parent's top-left corner.
 */
class CenterCropScaleType : ScalingUtils.AbstractScaleType() {
    override fun getTransformImpl(
        outTransform: Matrix,
        parentRect: Rect,
        childWidth: Int,
        childHeight: Int,
        focusX: Float,
        focusY: Float,
        scaleX: Float,
        scaleY: Float
    ) {
        // The larger factor makes the child cover the parent in both directions. For example, 2.0
        // and 1.5 give 2.0, so one side overflows.
        val scale = Math.max(scaleX, scaleY)
        // Adding 0.5 and then truncating rounds non-negative offsets to whole pixels.
        val dx = parentRect.left + 0.5f
        val dy = parentRect.top + 0.5f
        outTransform.setScale(scale, scale)
        outTransform.postTranslate(dx.toInt().toFloat(), dy.toInt().toFloat())
    }
}

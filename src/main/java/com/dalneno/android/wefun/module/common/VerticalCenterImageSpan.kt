/*
 * An ImageSpan that draws its drawable centered on the middle of the line's ascent-to-descent
 * range, not sitting on the baseline.
 */
package com.dalneno.android.wefun.module.common

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

class VerticalCenterImageSpan(drawable: Drawable) : ImageSpan(drawable) {
    override fun draw(
        canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float,
        top: Int, y: Int, bottom: Int, paint: Paint
    ) {
        val b: Drawable = getDrawable()
        val fm: Paint.FontMetricsInt = paint.getFontMetricsInt()
        // Ascent is negative relative to baseline y. With y=100, ascent=-30 and descent=10,
        // centerY is (10+100+100-30)/2 = 90.
        val centerY = (fm.descent + y + y + fm.ascent) / 2
        // The drawable is moved up by half of its bounds.bottom, so with bottom 20 it is drawn
        // starting at y=80.
        val transY = centerY - (b.getBounds().bottom / 2)
        canvas.save()
        canvas.translate(x, transY.toFloat())
        b.draw(canvas)
        canvas.restore()
    }
}

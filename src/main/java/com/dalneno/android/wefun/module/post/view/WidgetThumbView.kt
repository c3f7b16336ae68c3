/*
 * A FrameLayout that inflates its thumbnail layout into itself once its own XML inflation
 * finishes. It then exposes the image, mark text and play icon from that layout.
 */
package com.dalneno.android.wefun.module.post.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.dalneno.android.wefun.R

class WidgetThumbView : FrameLayout {

    /**
     * Each lookup runs once and is cached, so read these views only after onFinishInflate has
     * added the children.
     */
    val imageView: SimpleDraweeView by lazy {
        findViewById<SimpleDraweeView>(R.id.widget_thumb_image_view)
    }

    val markView: TextView by lazy {
        findViewById<TextView>(R.id.widget_thumb_image_text)
    }

    val playView: ImageView by lazy {
        findViewById<ImageView>(R.id.widget_thumb_image_play_video)
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    /**
     * Android calls this only when the view comes from XML, so a view built in code never gets
     * these children.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        LayoutInflater.from(context).inflate(R.layout.widget_thumb_image_view, this, true)
    }
}

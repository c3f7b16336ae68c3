/*
 * Shows a list footer that reflects a FooterState as text plus an optional spinning icon, and
 * checks the network each time its window becomes visible. Writing showType stores the state and
 * redraws through setShowType. When the network is unavailable, the text becomes a tap-to-retry
 * prompt; once it is available, onShowCallback fires.
 */
package com.dalneno.android.wefun.module.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.dalneno.android.common.util.DeviceInfo
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.util2.SpinAnimation

/**
 * Lets callers refer to the same footer under either name.
 */
typealias CommonFooterView = FooterView

class FooterView(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Lazy, so the lookup happens on first use, after init has inflated the layout into this view.
     */
    private val imageView: ImageView by lazy {
        findViewById<ImageView>(R.id.common_footer_image)
    }

    private val textView: TextView by lazy {
        findViewById<TextView>(R.id.common_footer_text)
    }

    /**
     * JvmName renames the generated setter so it does not clash on the JVM with setOnShowCallback;
     * showType's accessors are renamed for the same reason, to avoid clashing with setShowType.
     */
    @set:JvmName("assignOnShowCallback")
    var onShowCallback: () -> Unit = NoOpCallback

    @get:JvmName("currentShowType")
    @set:JvmName("assignShowType")
    var showType: FooterState = FooterState.LOADED
        set(value) {
            field = value
            setShowType(value)
        }

    fun setOnShowCallback(callback: () -> Unit) {
        onShowCallback = callback
    }

    init {
        val footer = LayoutInflater.from(context).inflate(R.layout.common_footer_view, this, true)
        val p = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        footer.layoutParams = p
    }

    constructor(context: Context) : this(context, null, 0)

    /**
     * Calling this directly updates the views but leaves the stored showType unchanged.
     */
    fun setShowType(type: FooterState) {
        when (type) {
            FooterState.LOADING -> {
                textView.setText(R.string.common_loading)
                imageView.visibility = View.VISIBLE
                // The spin starts 100 ms after the icon is made visible.
                imageView.postDelayed({
                    imageView.startAnimation(SpinAnimation.spinAnimation)
                }, 100L)
            }
            FooterState.LOADED -> {
                imageView.clearAnimation()
                imageView.visibility = View.GONE
                textView.setText(R.string.common_loaded)
            }
            FooterState.SHOWED_ALL_DATA -> {
                imageView.clearAnimation()
                imageView.visibility = View.GONE
                textView.setText(R.string.common_showed_all_data)
            }
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Runs on every change to visible, so the callback can fire many times.
        if (visibility == View.VISIBLE) {
            updateRetryState()
        }
    }

    /**
     * 检查网络:不可用时显示点击重试,否则回调onShowCallback
     */
    private fun updateRetryState() {
        if (!DeviceInfo.isNetworkAvailable(context)) {
            // This replaces the state text, and a later successful check does not restore it.
            textView.text = context.getString(R.string.common_error_network_unavailable_click_retry)
            textView.setOnClickListener { updateRetryState() }
        } else {
            textView.setOnClickListener(null)
            this.onShowCallback()
        }
    }

    /**
     * The default does nothing, so a footer without a callback can still run the network check.
     */
    private object NoOpCallback : () -> Unit {
        override fun invoke() {

        }
    }
}

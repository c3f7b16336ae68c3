/*
 * Shows a publish status tip with an icon, text and two buttons. showState switches it between a
 * spinning publishing look and a failed look with retry and delete buttons. One RotateAnimation
 * built in init is reused across calls: it starts for publishing and is cleared on failure.
 */
package com.dalneno.android.wefun.module.post.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.dalneno.android.wefun.R

/**
 * 发帖失败，正在发布 几个状态提示的整合封装
 */
class PostStateTipsView @JvmOverloads constructor(context: Context, set: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, set, defStyleAttr) {

    private val spinAnimation: RotateAnimation

    init {
        LayoutInflater.from(context).inflate(R.layout.post_state_tips_view, this, true)
        // Pivots at the view's centre (0.5 of its own width and height) and makes one full turn
        // every 2000 ms at constant speed, repeating until cleared.
        spinAnimation = RotateAnimation(0f, 360f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f)
        spinAnimation.interpolator = LinearInterpolator()
        spinAnimation.duration = 2000
        spinAnimation.repeatCount = RotateAnimation.INFINITE
        spinAnimation.fillAfter = true
    }

    fun showState(type: PublishState,
                  retryAction: () -> Unit = EmptyRetryAction, deleteAction: () -> Unit = EmptyDeleteAction) {
        val imageView = findViewById<ImageView>(R.id.common_tips_image)
        val taxtTips = findViewById<TextView>(R.id.common_tips_text)
        val btnLayout = findViewById<ViewGroup>(R.id.common_tips_button_layout)
        val rePublish = findViewById<TextView>(R.id.common_tips_button)
        val removePublish = findViewById<TextView>(R.id.common_tips_button2)
        // Reset first, so states other than the two handled get the default color while their
        // image, text and buttons stay as last set. Both branches then override it.
        taxtTips.setTextColor(resources.getColor(R.color.common_text_color))
        when (type) {
            PublishState.PUBLISHING -> {
                imageView.setImageResource(R.drawable.post_state_publishing)
                imageView.startAnimation(spinAnimation)
                taxtTips.setText(R.string.common_publishing)
                taxtTips.setTextColor(Color.parseColor("#666666"))
                // Hiding the button layout leaves any earlier listeners attached but out of reach.
                btnLayout.visibility = View.GONE
            }
            PublishState.PUBLISH_FAILED -> {
                imageView.clearAnimation()
                imageView.setImageResource(R.drawable.post_state_publish_failed)
                taxtTips.setText(R.string.common_publish_failed)
                taxtTips.setTextColor(Color.parseColor("#ff5f5f"))
                btnLayout.visibility = View.VISIBLE
                rePublish.setText(R.string.common_retry)
                removePublish.setText(R.string.common_delete)

                // New listeners replace earlier ones, so only the actions from the latest failed
                // call run. Omitted actions default to no-ops.
                rePublish.setOnClickListener(RetryClickListener(retryAction))
                removePublish.setOnClickListener(DeleteClickListener(deleteAction))
            }
            else -> {
                // do nothing.
            }
        }
    }

    /**
     * Wraps a plain function so it can be set as a click listener; the clicked view is ignored.
     */
    class RetryClickListener(val action: () -> Unit) : View.OnClickListener {
        override fun onClick(view: View) {
            action()
        }
    }

    class DeleteClickListener(val action: () -> Unit) : View.OnClickListener {
        override fun onClick(view: View) {
            action()
        }
    }

    private object EmptyRetryAction : () -> Unit {
        override fun invoke() {}
    }

    private object EmptyDeleteAction : () -> Unit {
        override fun invoke() {}
    }

}

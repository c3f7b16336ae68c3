/*
 * Shows a placeholder made of an image, a message and an optional button for states such as no
 * data, loading, no comments or a network problem. showState picks the string for a state and
 * passes it to showMessage. showMessage resets the button, sets the text and image, makes the view
 * visible, and starts or stops an up-and-down animation on the image. hide only sets the view to
 * GONE.
 */
package com.dalneno.android.wefun.module.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.util2.dpToPx

class CommonTipsView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * 加载提示时是否播放动画
     */
    var animWhenLoad = true

    /**
     * Moves the image from 5 dp above its place to 5 dp below. Although declared lazy, it is built
     * during construction because the init block configures it.
     */
    private val anim by lazy {
        TranslateAnimation(
                0F, 0F, -context.dpToPx(5f).toFloat(), context.dpToPx(5f).toFloat()
        )
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.common_tips_view, this, true)
        anim.interpolator = LinearInterpolator()
        anim.duration = 500
        anim.repeatMode = Animation.REVERSE
        anim.repeatCount = Animation.INFINITE
        anim.fillAfter = true
    }

    /**
     * Only CHECK_NETWORK uses action, as the handler of a reload button; the other states ignore
     * it and show no button.
     */
    fun showState(type: EmptyViewState, action: () -> Unit = {}) {
        when (type) {
            EmptyViewState.NO_DATA -> {
                showMessage(type, context.getString(R.string.tips_no_data))
            }
            EmptyViewState.LOAD_DATA -> {
                showMessage(type, context.getString(R.string.tips_load_data))
            }
            EmptyViewState.NO_COMMENT -> {
                showMessage(type, context.getString(R.string.tips_no_comment))
            }
            EmptyViewState.CHECK_NETWORK -> {
                showMessage(type, context.getString(R.string.tips_check_network),
                        context.getString(R.string.common_reload), action)
            }
            else -> {}
        }
    }

    fun showMessage(type: EmptyViewState, text: String, buttonText: String? = null,
                    action: () -> Unit = {}) {
        val image = findViewById<ImageView>(R.id.common_tips_image)
        val message = findViewById<TextView>(R.id.common_tips_text)
        val button = findViewById<TextView>(R.id.common_tips_button)
        // The button is hidden first so that a button shown for CHECK_NETWORK does not stay
        // visible after a later call for another state.
        button.visibility = View.GONE
        message.text = text
        when (type) {
            EmptyViewState.NO_DATA -> {
                image.setImageResource(R.drawable.tips_no_data)
                stopAnimationDelayed(image)
            }
            EmptyViewState.LOAD_DATA -> {
                image.setImageResource(R.drawable.tips_load_data)
                // animWhenLoad is read on each call, so it must be set before this call to keep
                // the loading image still.
                if (animWhenLoad) {
                    startAnimationDelayed(image)
                } else {
                    stopAnimationDelayed(image)
                }
            }
            EmptyViewState.NO_COMMENT -> {
                image.setImageResource(R.drawable.tips_no_comment)
                stopAnimationDelayed(image)
            }
            EmptyViewState.CHECK_NETWORK -> {
                image.setImageResource(R.drawable.tips_check_network)
                stopAnimationDelayed(image)
                button.visibility = View.VISIBLE
                button.text = buttonText
                button.setOnClickListener {
                    action()
                }
            }
            else -> {}
        }
        // Every type ends here, so showMessage also undoes an earlier hide.
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }

    private fun startAnimationDelayed(imageView: ImageView) {
        // Both start and stop wait 100 ms on the image's message queue, so when calls come close
        // together the one queued last takes effect.
        imageView.postDelayed({
            imageView.startAnimation(anim)
        }, 100L)
    }

    private fun stopAnimationDelayed(view: ImageView) {
        view.postDelayed({
            view.clearAnimation()
        }, 100L)
    }

}

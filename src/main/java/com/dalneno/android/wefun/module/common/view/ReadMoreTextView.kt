package com.dalneno.android.wefun.module.common.view

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

/**
 * A message text that shows its first lines with a "展开" link when it is longer, and all of it
 * with a "收起" link once expanded. The state (collapsed 0, expanded 1) is kept by the caller.
 */
class ReadMoreTextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {

    var expandState = STATE_COLLAPSED
        private set
    private var content: CharSequence = ""
    private var contentWidth = 0
    private var expandListener: ExpandListener? = null

    fun setContent(text: CharSequence?, width: Int, state: Int) {
        content = text ?: ""
        contentWidth = width - paddingLeft - paddingRight
        expandState = state
        movementMethod = LinkMovementMethod.getInstance()
        render()
    }

    fun setExpandListener(listener: ExpandListener) {
        expandListener = listener
    }

    private fun render() {
        val layout = StaticLayout.Builder.obtain(content, 0, content.length, paint, Math.max(1, contentWidth)).build()
        if (layout.lineCount <= MAX_LINES) {
            text = content
            return
        }
        val builder = SpannableStringBuilder()
        if (expandState == STATE_EXPANDED) {
            builder.append(content).append(" ")
            appendLink(builder, "收起", STATE_COLLAPSED)
        } else {
            builder.append(content.subSequence(0, Math.max(0, layout.getLineEnd(MAX_LINES - 1) - 3))).append("…")
            appendLink(builder, "展开", STATE_EXPANDED)
        }
        text = builder
    }

    private fun appendLink(builder: SpannableStringBuilder, label: String, newState: Int) {
        val start = builder.length
        builder.append(label)
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                expandState = newState
                render()
                if (newState == STATE_EXPANDED) expandListener?.onExpand(this@ReadMoreTextView)
                else expandListener?.onCollapse(this@ReadMoreTextView)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#3c8ce7")
            }
        }, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    interface ExpandListener {
        fun onExpand(view: ReadMoreTextView)
        fun onCollapse(view: ReadMoreTextView)
    }

    companion object {
        const val STATE_COLLAPSED = 0
        const val STATE_EXPANDED = 1
        private const val MAX_LINES = 3
    }
}

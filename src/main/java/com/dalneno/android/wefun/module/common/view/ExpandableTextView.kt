package com.dalneno.android.wefun.module.common.view

import android.content.Context
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.common.LinkSpan

/**
 * Shows a text cut to a few lines, followed by a "全文" link that shows all of it.
 */
class ExpandableTextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var content: CharSequence = ""
    private var maxWidth = 0

    /**
     * The state last shown: 0 while the text is cut short, 1 once it is shown whole.
     */
    var expandState = 0
        private set

    /**
     * state 0 shows the short form, any other value the whole text.
     */
    fun setContentText(text: CharSequence?, maxWidth: Int, state: Int) {
        content = text ?: ""
        this.maxWidth = maxWidth
        expandState = state
        if (state != 0 || maxWidth <= 0) {
            setText(content)
            return
        }
        val layout = StaticLayout(content, paint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        if (layout.lineCount <= MAX_LINES) {
            setText(content)
            return
        }
        val more = context.getString(R.string.common_expand_text)
        val end = Math.max(0, layout.getLineEnd(MAX_LINES - 1) - more.length - 1)
        val short = SpannableStringBuilder(content.subSequence(0, end)).append("…").append(more)
        short.setSpan(object : LinkSpan() {
            override fun onClick(widget: View) {
                setContentText(content, maxWidth, 1)
            }
        }, short.length - more.length, short.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        movementMethod = LinkMovementMethod.getInstance()
        setText(short)
    }

    fun toggle() = setContentText(content, maxWidth, if (expandState == 0) 1 else 0)

    fun expand() = setContentText(content, maxWidth, 1)

    fun bindText(text: CharSequence?, maxWidth: Int, state: Int) = setContentText(text, maxWidth, state)

    fun setTextWithImage(text: CharSequence?, maxWidth: Int, state: Int) = setContentText(text, maxWidth, state)

    companion object {
        private const val MAX_LINES = 6
    }
}

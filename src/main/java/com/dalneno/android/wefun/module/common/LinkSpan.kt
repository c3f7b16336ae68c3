package com.dalneno.android.wefun.module.common

import android.text.TextPaint
import android.text.style.ClickableSpan

/**
 * A tappable span that keeps the text's own look: no underline, colour set by a separate span.
 */
abstract class LinkSpan : ClickableSpan() {
    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
    }
}

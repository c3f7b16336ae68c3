/*
 * Keeps an EditText at most limit characters long by cutting any longer text and putting the
 * cursor at its end.
 */
package com.dalneno.android.wefun.module.my.fragment

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class TextLimitWatcher(
    private val limit: Int,
    private val editText: EditText
) : TextWatcher {
    override fun beforeTextChanged(
        s: CharSequence,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(
        s: CharSequence,
        start: Int,
        before: Int,
        count: Int
    ) {
        var str = s.toString()
        if (str.length > limit) {
            str = str.substring(0, limit)
            // setText re-enters onTextChanged, but the new text has exactly limit characters, so
            // the check fails and the recursion stops.
            editText.setText(str)
            editText.requestFocus()
            editText.setSelection(editText.text.length)
        }
    }

    override fun afterTextChanged(e: Editable) {
    }

}

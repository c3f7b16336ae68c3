/*
 * Wraps an inflated toolbar view in a full-width popup window 50dp high. The popup forwards
 * toolbar clicks to the given listener and calls onToolbarDismiss whenever it closes. show opens
 * the popup at the bottom of the window, or moves it to the new offsets if it is already visible.
 * dismiss closes it only while it is showing.
 */
package com.dalneno.android.wefun.module.upload

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.upload.view.PublishToolbarView
import com.dalneno.android.wefun.util2.dpToPx

class ToolbarPopup(ctx: Context,
                   toolbarClickListener: PublishToolbarView.ToolbarClickListener,
                   private val onToolbarDismiss: () -> Unit) {
    private var toolbar = View.inflate(ctx, R.layout.publish_toolbar_view, null) as PublishToolbarView
    private val popupWindow = PopupWindow(toolbar,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ctx.dpToPx(50f), true).apply {
        isTouchable = true
        setOutsideTouchable(false)
        // This overrides the focusable flag passed as true to the constructor, so the popup does
        // not take input focus from the window beneath it.
        isFocusable = false
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED)
        setOnDismissListener { onToolbarDismiss() }
    }

    init {
        toolbar.toolbarClickListener = toolbarClickListener
    }

    fun show(author: View, x: Int, y: Int) {
        if (!popupWindow.isShowing) {
            popupWindow.showAtLocation(author, Gravity.BOTTOM, x, y)
        } else {
            // The current width and height are kept and only the offsets change, so repeated show
            // calls just reposition the open popup.
            popupWindow.update(x, y, popupWindow.width, popupWindow.height)
        }
    }

    fun dismiss() {
        if (popupWindow.isShowing) {
            popupWindow.dismiss()
        }
    }

}

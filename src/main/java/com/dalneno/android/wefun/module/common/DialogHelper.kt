/*
 * Builds CommonDialog instances through CommonDialog.Builder, either from literal strings or from
 * string resource ids. Each method is one builder chain that ends in create(), so callers get back
 * a dialog that has been built but not yet shown.
 */
package com.dalneno.android.wefun.module.common

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import com.dalneno.android.wefun.module.common.view.CommonDialog

/**
 * dialog辅助类
 */
object DialogHelper {

    /**
     * 创建dialog
     */
    fun createDialog(
        activity: Activity,
        title: String,
        message: String,
        view: View?,
        leftValue: String?,
        leftCallback: DialogInterface.OnClickListener?,
        middleValue: String?,
        middleCallback: DialogInterface.OnClickListener?,
        rightValue: String?,
        rightCallback: DialogInterface.OnClickListener?,
        hideVerticalLine: Boolean
    ): CommonDialog {
        // Every argument goes to the builder exactly as given, and the dialog carries whatever
        // title, message, custom view and button labels are passed. hideVerticalLine is passed to
        // setBottomHidden. This variant has no way to set the middle button color.
        return CommonDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCustomView(view)
            .setLeftButton(leftValue, leftCallback)
            .setMiddleButton(middleValue, middleCallback)
            .setRightButton(rightValue, rightCallback)
            .setBottomHidden(hideVerticalLine)
            .create()
    }

    /**
     * 创建dialog，传入与字符串同id的int
     */
    fun createDialogForResId(
        activity: Activity,
        titleId: Int,
        messageId: Int? = null,
        view: View? = null,
        leftValueId: Int? = null,
        leftCallback: DialogInterface.OnClickListener? = null,
        middleValueId: Int? = null,
        middleCallback: DialogInterface.OnClickListener? = null,
        middleBtnColor: Int? = null,
        rightValueId: Int? = null,
        rightCallback: DialogInterface.OnClickListener? = null,
        hideVerticalLine: Boolean = false
    ): CommonDialog {
        // Only titleId is required and every other argument defaults to null or false, so callers
        // name just the parts they need. The button ids go to the Int overloads of the builder
        // setters, and only this variant forwards a middle button color.
        return CommonDialog.Builder(activity)
            .setTitleRes(titleId)
            .setMessageRes(messageId)
            .setCustomView(view)
            .setLeftButton(leftValueId, leftCallback)
            .setMiddleButton(middleValueId, middleCallback)
            .setRightButton(rightValueId, rightCallback)
            .setMiddleButtonColor(middleBtnColor)
            .setBottomHidden(hideVerticalLine)
            .create()
    }
}

/*
 * Builds a themed dialog with an optional title, message, custom view and up to three text
 * buttons. Builder gathers settings through chained setters that each return the Builder. create()
 * then inflates common_dialog_layout, sizes its root, and fills or hides each part according to
 * what was set. The constructor is private, so dialogs come only from Builder.create(), and each
 * create() call makes a new dialog from the builder's current state.
 */
package com.dalneno.android.wefun.module.common.view

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.dalneno.android.wefun.R

class CommonDialog private constructor(context: Context, theme: Int) : Dialog(context, theme) {

    /**
     * Holds the activity whose context creates the dialog and whose resources supply the screen
     * width, while string ids are resolved through its application context.
     */
    class Builder(private val activity: Activity) {

        private var title: CharSequence? = null

        private var message: CharSequence? = null

        private var customView: View? = null

        private var rightButtonText: CharSequence? = null

        private var middleButtonText: CharSequence? = null

        private var leftButtonText: CharSequence? = null

        private var rightButtonColor: Int? = null

        private var middleButtonColor: Int? = null

        private var leftButtonColor: Int? = null

        private var rightListener: DialogInterface.OnClickListener? = null

        private var middleListener: DialogInterface.OnClickListener? = null

        private var leftListener: DialogInterface.OnClickListener? = null

        private var bottomHidden: Boolean = false

        fun setMessage(message: CharSequence) = apply { this.message = message }

        /**
         * A null id leaves any earlier message in place, whereas setMessage always overwrites it.
         */
        fun setMessageRes(resId: Int?) = apply {
            if (resId != null) {
                this.message = activity.applicationContext.getString(resId)
            }
        }

        fun setTitleRes(resId: Int) = apply {
            this.title = activity.applicationContext.getString(resId)
        }

        fun setTitle(title: CharSequence) = apply { this.title = title }

        fun setCustomView(customView: View?) = apply {
            this.customView = customView
        }

        fun setBottomHidden(bHidden: Boolean) = apply {
            this.bottomHidden = bHidden
        }

        /**
         * A null id is ignored and keeps any earlier right-button text and listener.
         */
        fun setRightButton(resId: Int?, listener: DialogInterface.OnClickListener?) = apply {
            if (resId == null) {
                return@apply
            }
            this.rightButtonText = activity.applicationContext.getString(resId)
            this.rightListener = listener
        }

        /**
         * Unlike the id overload, null text here clears the right button, so create() hides it.
         */
        fun setRightButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) = apply {
            this.rightButtonText = text
            this.rightListener = listener
        }

        /**
         * Same null handling as the id-based right-button setter: a null id changes nothing.
         */
        fun setMiddleButton(resId: Int?, listener: DialogInterface.OnClickListener?) = apply {
            if (resId == null) {
                return@apply
            }
            this.middleButtonText = activity.applicationContext.getString(resId)
            this.middleListener = listener
        }

        fun setMiddleButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) = apply {
            this.middleButtonText = text
            this.middleListener = listener
        }

        fun setLeftButton(resId: Int?, listener: DialogInterface.OnClickListener?) = apply {
            if (resId == null) {
                return@apply
            }
            this.leftButtonText = activity.applicationContext.getString(resId)
            this.leftListener = listener
        }

        fun setLeftButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) = apply {
            this.leftButtonText = text
            this.leftListener = listener
        }

        /**
         * A null color keeps the layout's own text color for the middle button.
         */
        fun setMiddleButtonColor(color: Int?) = apply {
            this.middleButtonColor = color
        }

        fun create(): CommonDialog {
            // The content view must be set before any findViewById call, because the lookups
            // search the inflated layout.
            val dialog = CommonDialog(activity, R.style.Dialog)
            dialog.setContentView(R.layout.common_dialog_layout)
            val layout = dialog.findViewById<ViewGroup>(R.id.common_dialog_layout)
            val res = activity.resources
            // Width is 85% of the screen width in pixels, truncated; for example, a 1080 px wide
            // display gives 918 px, and the height wraps the content.
            val w = (res.displayMetrics.widthPixels * 0.85f).toInt()
            layout.layoutParams = FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT)
            // The title is assigned even when it was never set, so a null title leaves the title
            // view present with no text; it is never hidden.
            layout.findViewById<TextView>(R.id.common_dialog_top_title).text = this.title
            // A button appears only when its text is non-null; otherwise it is set GONE and no
            // click listener is attached.
            if (rightButtonText != null) {
                layout.findViewById<TextView>(R.id.right_button).text = rightButtonText
                // Without a listener the button only dismisses the dialog.
                layout.findViewById<View>(R.id.right_button).setOnClickListener {
                    // The listener runs before dismiss, with this dialog and BUTTON_POSITIVE; the
                    // middle and left buttons both report BUTTON_NEGATIVE, so one listener shared
                    // by them cannot tell them apart by that argument.
                    rightListener?.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
                    dialog.dismiss()
                }
                if (rightButtonColor != null) {
                    layout.findViewById<TextView>(R.id.right_button).setTextColor(rightButtonColor!!)
                }
            } else {
                layout.findViewById<View>(R.id.right_button).visibility = View.GONE
            }
            if (middleButtonText != null) {
                layout.findViewById<TextView>(R.id.middle_button).text = middleButtonText
                layout.findViewById<View>(R.id.middle_button).setOnClickListener {
                    middleListener?.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)
                    dialog.dismiss()
                }
                if (middleButtonColor != null) {
                    layout.findViewById<TextView>(R.id.middle_button).setTextColor(middleButtonColor!!)
                }
            } else {
                layout.findViewById<View>(R.id.middle_button).visibility = View.GONE
            }
            if (leftButtonText != null) {
                layout.findViewById<TextView>(R.id.left_button).text = leftButtonText
                layout.findViewById<View>(R.id.left_button).setOnClickListener {
                    leftListener?.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)
                    dialog.dismiss()
                }
                if (leftButtonColor != null) {
                    layout.findViewById<TextView>(R.id.left_button).setTextColor(leftButtonColor!!)
                }
            } else {
                layout.findViewById<View>(R.id.left_button).visibility = View.GONE
            }
            // Without a message the content view is set GONE so it takes no space.
            if (message != null) {
                layout.findViewById<TextView>(R.id.common_dialog_content).text = message!!
            } else {
                layout.findViewById<TextView>(R.id.common_dialog_content).visibility = View.GONE
            }
            val customView = this.customView
            customView?.let {
                // A View can have only one parent, so passing the same customView to a second
                // create() while the first dialog still holds it makes addView throw.
                layout.findViewById<LinearLayout>(R.id.common_dialog_custom_view_layout).addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            } ?: run {
                layout.findViewById<View>(R.id.common_dialog_custom_view_layout).visibility = View.GONE
            }

            // This hides only the bottom layout; every setting above is still applied.
            if (bottomHidden) {
                layout.findViewById<View>(R.id.common_dialog_bottom_layout).visibility = View.GONE
            }

            // Returned without show(), so the caller decides when to display it.
            return dialog
        }
    }
}

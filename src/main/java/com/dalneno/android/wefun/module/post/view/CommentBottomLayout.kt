/*
 * Bottom comment bar that opens a floating CommentInputView for a post. A tap on the hint text,
 * image icon or video icon first checks login. It then anchors the toolbar, raises the keyboard
 * after a short delay and may preselect a toolbar item. The host calls setIds to give the toolbar
 * its ids, and calls registerKeyboardListener so the toolbar follows the keyboard. Activity
 * results are passed on to the toolbar.
 */
package com.dalneno.android.wefun.module.post.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.vellano.account.login.model.UserInfo
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.module.upload.KeyboardVisibilityListener
import com.dalneno.android.wefun.module.upload.fragment.PublishFragment

class CommentBottomLayout(ctx: Context, attributeSet: AttributeSet) : RelativeLayout(ctx, attributeSet) {

    private var postId: Long = 0L
    private var replyId: Long = 0L
    private var parentId: Long = 0L

    private val toolbar: CommentInputView by lazy {
        CommentInputView(context, onToolbarDismiss = NoOpAction)
    }

    /**
     * The cast needs this view to be inflated with an Activity context. The callback moves the
     * toolbar only while its edit text has focus: a shown keyboard passes its reported size, and a
     * hidden one resets to 0, 0.
     */
    private val keyboardListener : KeyboardVisibilityListener by lazy {
        val activity: Activity = context as Activity
        KeyboardVisibilityListener(activity, onVisibility =
        fun(isVisible: Boolean, width: Int, height: Int) {
            if (PublishFragment.isFocused(toolbar.commentEditText)) {
                if (isVisible) {
                    toolbar.showAt(this@CommentBottomLayout, width, height)
                } else {
                    toolbar.showAt(this@CommentBottomLayout, 0, 0)
                }
            }
        })
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        findViewById<TextView>(R.id.tv_input_hint).setOnClickListener { view ->
            runIfLoggedIn(view) { showInputFor(it, null) }
        }

        findViewById<ImageView>(R.id.iv_comment_image).setOnClickListener {
            // Image and video taps anchor on the hint text view rather than the tapped icon, and
            // preselect toolbar item 1 or 2. The hint tap passes null, so no item is clicked.
            runIfLoggedIn(findViewById<TextView>(R.id.tv_input_hint)) { showInputFor(it, 1) }
        }

        findViewById<ImageView>(R.id.iv_comment_video).setOnClickListener {
            runIfLoggedIn(findViewById<TextView>(R.id.tv_input_hint)) { showInputFor(it, 2) }
        }
    }

    /**
     * replyId feeds the toolbar's parentCommentId and parentId feeds userIdToAt. Omitted arguments
     * become -1, unlike the fields' initial 0.
     */
    fun setIds(postId: Long = -1L, replyId: Long = -1L, parentId: Long = -1L) {
        this.postId = postId
        this.replyId = replyId
        this.parentId = parentId
        toolbar.postId = postId
        toolbar.parentCommentId = replyId
        toolbar.userIdToAt = parentId
    }

    fun registerKeyboardListener(activity: Activity) {
        activity.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(keyboardListener)
    }

    fun forwardActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        toolbar.onActivityResult(requestCode, resultCode, data)
    }

    fun resetToolbar() {
        toolbar.reset()
    }

    private fun showInputFor(view: View, toolbarItem: Int?) {
        view.clearFocus()
        toolbar.showAt(view, 0, 0)
        // The keyboard request and item click run 100 ms after the toolbar is shown, from this
        // view's message queue rather than inline.
        postDelayed({
            PublishFragment.showKeyboard(toolbar.commentEditText)
            if (toolbarItem != null) {
                toolbar.clickToolbarItem(toolbarItem)
            }
        }, 100)
    }

    /**
     * A logged-in user runs action at once. Otherwise login starts, and cancelling it calls
     * onLoginFailed, a toast by default. A successful login does not run action, so the user taps
     * again.
     */
    private fun runIfLoggedIn(view: View, onLoginFailed: (View) -> Unit = { _ ->
        val toast = Toast.makeText(context, R.string.common_login_failed, Toast.LENGTH_SHORT)
        toast.show()
    }, action: (View) -> Unit) {
        if (!LoginAuthen.instance.isLoggedIn) {
            LoginAuthen.instance.login(LoginCallback(onCancelAction = onLoginFailed, view = view))
        } else {
            action(view)
        }
    }

    private object NoOpAction : () -> Unit {
        override fun invoke() {}
    }

    class LoginCallback(private val onCancelAction: (View) -> Unit, private val view: View) : LoginAuthen.LoginCallback {

        override fun onCancel() {
            onCancelAction(view)
        }

        override fun onSuccess(userInfo: UserInfo?) {}
    }

}

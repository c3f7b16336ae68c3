/*
 * A bottom popup that composes a comment from typed text and picked media and submits it through
 * PublishService, acting as the PublishInfoProvider for that upload. The image and video buttons
 * hide the keyboard and open a picker from the host Activity. The host must forward its
 * onActivityResult here, which builds preview thumbnails and replaces MaterialRepository's
 * contents with the picked items. Each preview view carries its MediaItem as its tag, and
 * getMaterials and hasVideo read those tags back when the publish button builds an UploadInfo.
 * Messages posted to the handler during the upload drive the progress dialog, and a successful
 * message 102 resets the input and closes the popup.
 */
package com.dalneno.android.wefun.module.post.view

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Message
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.Toast
import com.facebook.drawee.view.SimpleDraweeView
import com.dalneno.android.common.util.ImageUtil
import com.dalneno.android.common.util.Logger
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.image2.ImageLoader
import com.dalneno.android.wefun.module.upload.Category
import com.dalneno.android.wefun.module.upload.MaterialRepository
import com.dalneno.android.wefun.module.upload.MediaItem
import com.dalneno.android.wefun.module.upload.StepResult
import com.dalneno.android.wefun.module.upload.UploadInfo
import com.dalneno.android.wefun.module.upload.file.PublishInfoProvider
import com.dalneno.android.wefun.module.upload.file.PublishService
import com.dalneno.android.wefun.module.upload.fragment.PublishFragment
import com.dalneno.android.wefun.module.upload.view.PublishToolbarView
import com.dalneno.android.wefun.util2.dpToPx

/**
 * Ids default to -1; the publish click sends null for any id that is not above zero, so 0 and -1
 * both mean absent.
 */
class CommentInputView(private val mContext: Context,
                       var postId: Long = -1,
                       var parentCommentId: Long = -1,
                       var userIdToAt: Long = -1,
                       private val onToolbarDismiss: () -> Unit) : PublishInfoProvider {

    /**
     * Used for toasts, preview inflation and dp conversion, none of which needs the Activity.
     */
    private val appContext: Context = mContext.applicationContext
    /**
     * Inflated with no parent and used as the popup's content view.
     */
    private val rootView: View = View.inflate(mContext, R.layout.post_comment_toolbar, null)

    /**
     * Not cancelable, so it closes only through the handler (a failed step or message 102) or
     * through reset().
     */
    private val waitingDialog: ProgressDialog by lazy {
        val dialog = ProgressDialog(mContext)
        dialog.setMessage(mContext.getString(R.string.publish_uploading))
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        dialog
    }

    /**
     * Every message must carry a StepResult in obj, or the cast below throws; the handler is
     * created on first use, which is in onActivityResult or the publish click.
     */
    private val handler: Handler by lazy {
        object : Handler() {
            override fun handleMessage(msg: Message) {
                val result: StepResult = msg.obj as StepResult

                // Any failed step closes the dialog and shows its message before the per-code
                // handling below.
                if (!result.isSuccess) {
                    waitingDialog.dismiss()
                    Toast.makeText(appContext, result.msg, Toast.LENGTH_SHORT).show()
                }

                Logger.info(result.toString(), tag = "pdw")

                if (result.data != null) {
                    Logger.info(result.data.toString(), tag = "pdw")
                }

                // -1 shows the dialog again if it is hidden, 100 only logs, and 102 closes the
                // dialog; other codes only log. A failed 102 leaves the popup and its text open so
                // the user can retry.
                when (msg.what) {
                    -1 -> {
                        if (!waitingDialog.isShowing) {
                            waitingDialog.show()
                        }
                    }

                    100 -> {
                        Logger.info("上传完成", tag = "pdw")
                    }

                    102 -> {
                        waitingDialog.dismiss()
                        if (result.isSuccess) {
                            Logger.info("comment check pass, will close input dialog", tag = "pdw")
                            reset()
                            dismissPopup()
                        }
                    }
                }
            }
        }
    }

    /**
     * Focusable with INPUT_METHOD_NEEDED so the soft keyboard can open for the edit text; the
     * transparent background plus outside touch lets a tap outside dismiss it, and every dismissal
     * calls onToolbarDismiss.
     */
    private val popupWindow = PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
        this.setBackgroundDrawable(ColorDrawable(0))
        this.isTouchable = true
        this.isOutsideTouchable = true
        this.isFocusable = true
        this.inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        this.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                onToolbarDismiss()
            }
        })
    }

    /**
     * Looked up again on each access rather than cached.
     */
    val commentEditText: EditText
        get() = rootView.findViewById(R.id.et_comment_content)

    private val previewScrollView = rootView.findViewById<HorizontalScrollView>(R.id.hs_preview_scroll_view)

    private val previewContainer = rootView.findViewById<LinearLayout>(R.id.ll_preview_container)

    init {
        bindClickListeners()
    }

    /**
     * Returns the raw text, untrimmed and possibly empty.
     */
    override fun getText(): String {
        return commentEditText.text.toString()
    }

    /**
     * Collects MediaItems in on-screen order from the preview tags, skipping untagged children;
     * returns an empty list when the container is hidden or empty.
     */
    override fun getMaterials(): ArrayList<MediaItem> {
        val list = ArrayList<MediaItem>()

        if (previewContainer.visibility == View.VISIBLE && previewContainer.childCount > 0) {
            val count = previewContainer.childCount
            for (index in 0 until count) {
                if (previewContainer.getChildAt(index).tag != null) {
                    val item: MediaItem = previewContainer.getChildAt(index).tag as MediaItem
                    list.add(item)
                }
            }
        }

        return list
    }

    /**
     * Comments carry no topic, so a new empty Topic is returned each time.
     */
    override fun getTopic(): Category.Topic {
        return Category.Topic()
    }

    /**
     * Only the first preview decides: a video followed by images gives true, and an image followed
     * by a video gives false.
     */
    override fun hasVideo(): Boolean {
        if (previewContainer.visibility == View.VISIBLE && previewContainer.childCount != 0) {
            val itemView: View = previewContainer.getChildAt(0)
            val item: MediaItem = itemView.tag as MediaItem
            return item.isVideoPath()
        }

        return false
    }

    /**
     * Anchors to the bottom of the window that holds author; if already showing, it only moves to
     * x, y and keeps its size.
     */
    fun showAt(author: View, x: Int, y: Int) {
        if (!popupWindow.isShowing) {
            popupWindow.showAtLocation(author, Gravity.BOTTOM, x, y)
        } else {
            popupWindow.update(x, y, popupWindow.width, popupWindow.height)
        }
    }

    fun dismissPopup() {
        if (popupWindow.isShowing) {
            popupWindow.dismiss()
        }
    }

    /**
     * The refocus is posted whatever the result, so the keyboard comes back 200 ms after the
     * picker closes.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        handler.postDelayed({
            commentEditText.requestFocus()
            PublishFragment.showKeyboard(commentEditText)
        }, 200)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                100 -> {
                    if (data != null) {
                        val selectListExtra = data.extras?.getParcelableArrayList<MediaItem>("data")
                        if (selectListExtra != null) {
                            showPreviews(selectListExtra)

                            // Clearing before adding keeps the repository matching the previews
                            // just built.
                            MaterialRepository.Companion.instance.clearAll()
                            MaterialRepository.Companion.instance.addMaterials(selectListExtra)
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty list does nothing and leaves any existing previews; a non-empty list replaces all
     * of them.
     */
    private fun showPreviews(list: java.util.ArrayList<MediaItem>) {
        if (list.isNotEmpty()) {
            previewScrollView.visibility = View.VISIBLE

            previewContainer.removeAllViews()

            list.forEachIndexed { index, media ->
                val itemView: View = View.inflate(appContext, R.layout.view_publish_preview_item, null)
                // This tag is what getMaterials and hasVideo read back later.
                itemView.tag = media

                Logger.info(media.toString(), tag = "pdw")

                // Computed before loading so the image is decoded at the same pixel size the view
                // gets.
                val params = createPreviewParams(index)
                previewContainer.addView(itemView, params)

                val preview = itemView.findViewById<SimpleDraweeView>(R.id.iv_preview)
                val delete = itemView.findViewById<ImageView>(R.id.iv_delete)
                delete.setImageResource(R.drawable.ic_delete_white_16dp)

                // The cover path is used unless it is blank; otherwise the media path is loaded.
                val imagePath = if (!media.coverPath.isBlank()) media.coverPath else media.path

                ImageLoader.newBuilder()
                        .setUrl(imagePath)
                        .setResize(params.width, params.height)
                        .applyTo(preview)

                // Removing a preview also removes it from the repository and hides the strip once
                // the last one is gone.
                delete.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        previewContainer.removeView(itemView)

                        if (previewContainer.childCount == 0) {
                            previewScrollView.visibility = View.GONE
                        }

                        val repository = MaterialRepository.Companion.instance
                        repository.removeMaterial(media)
                    }
                })

                val formatLabel = itemView.findViewById<View>(R.id.tv_format_label)
                formatLabel.visibility = if (media.isSupportedFormat()) View.VISIBLE else View.GONE

                val smallTag = itemView.findViewById<View>(R.id.iv_video_small_tag)
                smallTag.visibility = if (media.isVideoPath()) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Each preview is a 58dp square; index 0 gets no left margin and index 1 onward gets 5dp, so
     * three items span 58*3+5*2 = 184dp.
     */
    private fun createPreviewParams(index: Int): LinearLayout.LayoutParams {
        val width = appContext.dpToPx(58f)
        val params = LinearLayout.LayoutParams(width, width)
        val margin = if (index == 0) 0 else appContext.dpToPx(5f)
        params.leftMargin = margin

        return params
    }

    private fun bindClickListeners() {
        rootView.findViewById<View>(R.id.tv_publish_comment).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Rapid repeat taps are dropped so one comment is not uploaded twice.
                if (ImageUtil.isDoubleClick()) {
                    Logger.info("slow down please.", tag = "pdw")
                    return
                }

                // The current time in milliseconds, as text, is the temporary id of this upload.
                val tempId = System.currentTimeMillis().toString()
                val desc: String = getText()
                // For example, postId 42 becomes "42", while userIdToAt -1 becomes null.
                val userIdToAtText = if (userIdToAt > 0) userIdToAt.toString() else null
                val resIdOfComment = if (postId > 0) postId.toString() else null
                val parentCommentIdText = if (parentCommentId > 0) parentCommentId.toString() else null
                val hasVideo = hasVideo()
                val materialList = getMaterials()
                val themeInfo = getTopic()

                // opType is fixed at 3 and isOpen at true for every comment.
                val uploadInfo = UploadInfo(tempId = tempId, desc = desc, isOpen = true, opType = 3, resIdOfComment = resIdOfComment, parentCommentId = parentCommentIdText, userIdToAt = userIdToAtText,
                        hasVideo = hasVideo, materials = materialList, topic = themeInfo)

                // Upload progress comes back as messages on handler; the dialog is shown right
                // away, and message -1 would show it again if hidden.
                PublishService.instance.upload(handler, uploadInfo, null)

                if (!waitingDialog.isShowing) {
                    waitingDialog.show()
                }
            }
        })

        rootView.findViewById<View>(R.id.tv_comment_image).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                PublishFragment.hideKeyboard(commentEditText)

                // Needs mContext to be an Activity, or the cast throws; the picker's result comes
                // back through the host's call to onActivityResult.
                PublishToolbarView.launcher.launchPicker(mContext as Activity, 1)
            }
        })

        rootView.findViewById<View>(R.id.tv_comment_video).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                PublishFragment.hideKeyboard(commentEditText)

                PublishToolbarView.launcher.launchPicker(mContext as Activity, 2)
            }
        })
    }

    /**
     * Clears the text, the repository and the previews, and closes the dialog, but leaves the
     * popup open; the handler calls dismissPopup itself after this.
     */
    fun reset() {
        PublishFragment.hideKeyboard(commentEditText)

        commentEditText.clearFocus()

        commentEditText.setText("")

        MaterialRepository.Companion.instance.clearAll()

        previewContainer.removeAllViews()

        previewScrollView.visibility = View.GONE

        waitingDialog.dismiss()
    }

    /**
     * Waits 300 ms, then clicks the image button for 1 or the video button for 2, taking the same
     * path as a tap; any other type does nothing.
     */
    fun clickToolbarItem(type: Int) {
        val delay = 300L
        rootView.postDelayed({
            when (type) {
                1 -> {
                    rootView.findViewById<View>(R.id.tv_comment_image).performClick()
                }

                2 -> {
                    rootView.findViewById<View>(R.id.tv_comment_video).performClick()
                }
            }
        }, delay)

    }
}

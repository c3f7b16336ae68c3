package com.dalneno.android.wefun.module.upload.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.upload.Category
import com.dalneno.android.wefun.module.upload.KeyboardVisibilityListener
import com.dalneno.android.wefun.module.upload.MaterialRepository
import com.dalneno.android.wefun.module.upload.MediaItem
import com.dalneno.android.wefun.module.upload.StepResult
import com.dalneno.android.wefun.module.upload.ToolbarPopup
import com.dalneno.android.wefun.module.upload.UploadInfo
import com.dalneno.android.wefun.module.upload.file.PublishInfoProvider
import com.dalneno.android.wefun.module.upload.file.PublishService
import com.dalneno.android.wefun.module.upload.view.NineGridPreviewView
import com.dalneno.android.wefun.module.upload.view.PublishToolbarView

/**
 * 发布帖子编辑页：文字（最多240字）、最多9张图片或1个视频、话题（必选）。
 * The picked media come back from MaterialPickActivity (request 100, "data"); the topic comes
 * from TopicPickFragment through setTopic. Publishing runs PublishService's chain; the page
 * closes once the post is recorded, and the post then shows as publishing in the profile.
 */
class PublishFragment : Fragment(), PublishInfoProvider, PublishToolbarView.ToolbarClickListener {

    private lateinit var contentEdit: EditText
    private lateinit var topicView: TextView
    private lateinit var previewView: NineGridPreviewView
    private lateinit var toolbarView: PublishToolbarView
    private var topic: Category.Topic? = null
    private var toolbarPopup: ToolbarPopup? = null
    private var keyboardListener: KeyboardVisibilityListener? = null

    /**
     * Progress of the chain: a failure toasts its message and keeps the page; the record step
     * (107) closes it.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val result = msg.obj as? StepResult ?: return
            if (!result.isSuccess) {
                context?.let { Toast.makeText(it, result.msg, Toast.LENGTH_SHORT).show() }
                return
            }
            if (msg.what == 107) {
                MaterialRepository.instance.clearAll()
                activity?.finish()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.publish_fragment, container, false)
        contentEdit = root.findViewById(R.id.et_publish_content)
        topicView = root.findViewById(R.id.tv_publish_topic)
        previewView = root.findViewById(R.id.ngpv_publish_preview)
        toolbarView = root.findViewById(R.id.ptv_publish_toolbar)
        toolbarView.toolbarClickListener = this
        topicView.setOnClickListener { pickTopic() }
        root.findViewById<View>(R.id.tv_publish).setOnClickListener { publish() }
        root.findViewById<View>(R.id.iv_publish_close).setOnClickListener { activity?.finish() }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val act = requireActivity()
        toolbarPopup = ToolbarPopup(act, this) {}
        // Above the soft keyboard the media buttons ride in a popup; without it they sit inline.
        keyboardListener = KeyboardVisibilityListener(act) { shown, _, covered ->
            if (shown && isFocused(contentEdit)) {
                toolbarView.hide()
                toolbarPopup?.show(view, 0, covered)
            } else {
                toolbarPopup?.dismiss()
                toolbarView.show()
            }
        }
        act.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(keyboardListener)
    }

    override fun onDestroyView() {
        activity?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(keyboardListener)
        toolbarPopup?.dismiss()
        super.onDestroyView()
    }

    /**
     * A picker may open only when the grid has no video: one video or up to 9 images.
     */
    override fun onInterceptClick(type: Int): Boolean {
        hideKeyboard(contentEdit)
        if (previewView.hasVideo()) {
            Toast.makeText(requireContext(), R.string.publish_one_video_hint, Toast.LENGTH_SHORT).show()
            return true
        }
        if (type == 2 && previewView.previewData.isNotEmpty()) {
            Toast.makeText(requireContext(), R.string.publish_one_video_hint, Toast.LENGTH_SHORT).show()
            return true
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            val list = data?.getParcelableArrayListExtra<MediaItem>("data") ?: return
            previewView.setPreviewData(list)
        }
    }

    private fun pickTopic() {
        hideKeyboard(contentEdit)
        val fm = requireActivity().supportFragmentManager
        fm.beginTransaction()
                .hide(this)
                .add(R.id.fl_container, TopicPickFragment(), "topic")
                .addToBackStack(null)
                .commit()
    }

    fun setTopic(topic: Category.Topic) {
        this.topic = topic
        topicView.text = "#" + topic.name
    }

    private fun publish() {
        hideKeyboard(contentEdit)
        val tempId = System.currentTimeMillis().toString()
        val info = UploadInfo(tempId = tempId, desc = getText(), opType = 2, hasVideo = previewView.hasVideo(),
                materials = getMaterials(), topic = topic)
        PublishService.instance.upload(handler, info, this)
    }

    override fun getText(): String? = contentEdit.text.toString()

    override fun getMaterials(): ArrayList<MediaItem>? = ArrayList(previewView.previewData)

    override fun getTopic(): Category.Topic? = topic

    override fun hasVideo(): Boolean = previewView.hasVideo()

    companion object {
        fun showKeyboard(editText: EditText) {
            editText.requestFocus()
            val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }

        fun hideKeyboard(editText: EditText) {
            val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(editText.windowToken, 0)
        }

        fun isFocused(editText: EditText): Boolean = editText.hasFocus()
    }
}

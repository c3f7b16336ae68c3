/*
 * Lets the user pick one video from a paged list, previews it in the shared VideoPlayer and hands
 * it back to the host activity. loadData checks storage read permission and either loads the first
 * page through VideoPresenter or asks for permission, and a later grant reloads only if the list
 * is still empty. The presenter answers through showVideos or showError, and a fresh page
 * auto-selects the item at index 1 after a short delay. selectMaterial keeps the current choice in
 * selectedMaterial and restarts playback, while MaterialRepository holds the single chosen item
 * and is cleared on each new choice and when the view is destroyed. The toolbar's next action runs
 * publishSelected, which returns the choice as the activity result.
 */
package com.dalneno.android.wefun.module.upload.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import com.dalneno.android.common.mvp.BaseFragment
import com.dalneno.android.common.network.ErrorEntity
import com.dalneno.android.common.util.Logger
import com.dalneno.android.wefun.AppResources
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.common.view.CommonTipsView
import com.dalneno.android.wefun.module.common.view.EmptyViewState
import com.dalneno.android.wefun.module.common.ListMode
import com.dalneno.android.wefun.module.upload.MaterialRepository
import com.dalneno.android.wefun.module.upload.UploadNavigator
import com.dalneno.android.wefun.module.upload.MediaItem
import com.dalneno.android.wefun.module.upload.UniformSpaceDecoration
import com.dalneno.android.wefun.module.upload.VideoCaptureHandler
import com.dalneno.android.wefun.module.upload.picker.VideoAdapter
import com.dalneno.android.wefun.module.upload.file.PublishService
import com.dalneno.android.wefun.module.upload.presenter.VideoPresenter
import com.dalneno.android.wefun.module.upload.view.AlbumRecyclerView
import com.dalneno.android.wefun.util2.dpToPx
import com.dalneno.android.wefun.util2.showToast
import com.dalneno.android.wefun.view.support.ToolbarSupport
import com.dalneno.telecom.exoplayer.player.CustomExoPlayer
import com.dalneno.telecom.exoplayer.ui.AutosizeTexture
import com.dalneno.telecom.exoplayer.player.VideoPlayer

class VideoPickFragment : BaseFragment(), ToolbarSupport {
    /**
     * Passed to the presenter with every page request; it stays at Int.MAX_VALUE because nothing
     * in this class assigns it.
     */
    private var maxDuration = Int.MAX_VALUE
    /**
     * Matched in onRequestPermissionsResult to recognise the storage request made by loadData.
     */
    private val permissionRequestCode = 101
    /**
     * Reset to 0 on a LOAD result and raised by one on each LOAD_MORE result, so after one LOAD
     * and two LOAD_MORE results it is 2.
     */
    private var pageIndex = 0
    /**
     * Looked up in the activity's layout rather than the fragment's, so first use must come after
     * the fragment is attached.
     */
    private val textureView by lazy { activity!!.findViewById<AutosizeTexture>(R.id.iv_videoplayer_video_surface) }
    override val toolBar: Toolbar by lazy { activity!!.findViewById<Toolbar>(R.id.toolbar) }
    /**
     * Drives replay in onResume, the no-op check in selectMaterial and the result built by
     * publishSelected.
     */
    private var selectedMaterial: MediaItem? = null
    /**
     * Last tapped item view, kept so its selected highlight can be cleared when another item is
     * tapped.
     */
    private var overlayView: View? = null
    private lateinit var recyclerView: AlbumRecyclerView
    private lateinit var tipsView: CommonTipsView
    private lateinit var contentLayout: ViewGroup
    private val videoCapturer: UploadNavigator by lazy { VideoCaptureHandler(activity!!) }

    /**
     * Posted with a delay from showVideos; run only uses material and fragment, and mode and list
     * are stored but never read.
     */
    private class MaterialSelectTask(private val material: MediaItem,
                                     private val fragment: VideoPickFragment,
                                     private val mode: ListMode,
                                     private val list: ArrayList<MediaItem>) : Runnable {
        override fun run() {
            fragment.selectMaterial(material)
        }
    }

    override fun createContentView(): View {
        return View.inflate(context, R.layout.publish_video_pick_fragment, null)
    }

    override fun initView(parent: ViewGroup) {
        val context = parent.context
        // 2.5dp of padding on all four sides of the grid.
        val padding = context.dpToPx(2.5f)
        contentLayout = parent.findViewById(R.id.ll_content_layout)
        recyclerView = parent.findViewById(R.id.rv_video_list_view)
        recyclerView.setPadding(padding, padding, padding, padding)
        recyclerView.addItemDecoration(UniformSpaceDecoration(parent.context))
        val videoAdapter = VideoAdapter { material: MediaItem, view: View ->
            // An item with id -1 is the entry for capturing a new video
            if (material.mediaId == -1) {
                // For the capture entry the handler only reads videoCapturer.captureUri and leaves
                // the selection, highlight and repository untouched.
                videoCapturer.captureUri
            } else {
                // Moves the highlight from the previously tapped view to this one.
                view.isSelected = true
                overlayView?.isSelected = false
                overlayView = view
                // Clearing before adding keeps exactly one material in the repository.
                MaterialRepository.instance.clearAll()
                MaterialRepository.instance.addMaterial(material)
                selectMaterial(material)
            }
        }
        recyclerView.adapter = videoAdapter
        tipsView = parent.findViewById(R.id.ctv_video_pick_tips_view)
    }

    /**
     * Stops and releases the player only while it is playing, so a player that is already paused
     * is left as it is.
     */
    override fun onPause() {
        super.onPause()
        val instance = VideoPlayer.getInstance(context)
        if (instance.isPlaying) {
            instance.pause()
            instance.release()
        }
    }

    /**
     * Restarts the chosen video from position 0, since onPause may have released the player.
     */
    override fun onResume() {
        super.onResume()
        if (selectedMaterial != null) {
            val interestedMaterial = selectedMaterial!!
            playVideo(interestedMaterial.path)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A non-null intent from the capture handler ends the activity with RESULT_OK and that
        // intent; a null result does nothing, and data is never read.
        videoCapturer.createIntent(requestCode, resultCode)?.run {
            activity!!.setResult(Activity.RESULT_OK, this)
            activity!!.finish()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the chosen material so a later screen does not see a stale selection.
        MaterialRepository.instance.clearAll()
    }

    private fun playVideo(videoPath: String) {
        val instance = VideoPlayer.getInstance(context)
        Logger.debug("player is null: ${instance.getPlayer() == null}")
        val view = requireView().findViewById<SimpleControlView>(AppResources.ViewIds.rl_control_view)
        // Adds a listener on every call, and each tick looks the control view up again to push the
        // current and total time into its time bar.
        instance.addProgressListener { currentTime, totalTime ->
            requireView().findViewById<SimpleControlView>(AppResources.ViewIds.rl_control_view).updateTimeBar(currentTime.toLong(), totalTime.toLong())
        }
        instance.play(videoPath, textureView, true, true, 0)
        // Binds the control view to the underlying ExoPlayer only when the player is a
        // CustomExoPlayer; otherwise its player is set to null.
        view.player = (instance.getPlayer() as? CustomExoPlayer)?.getExoPlayer()
    }

    private fun selectMaterial(material: MediaItem) {
        // Picking the material that is already selected (by equals) does nothing, so playback is
        // not restarted; the first pick skips the release because nothing was playing.
        if (selectedMaterial == material) {
            return
        } else if (selectedMaterial != null) {
            VideoPlayer.getInstance(context).release()
        }
        selectedMaterial = material
        playVideo(material.path)
    }

    private fun loadVideos() {
        val contentLayout: LinearLayout = requireView().findViewById(AppResources.ViewIds.ll_content_layout)
        // Hides the content and shows the loading state until showVideos or showError replies; if
        // the presenter is null, the loading state stays.
        contentLayout.visibility = View.GONE
        tipsView.showState(EmptyViewState.LOAD_DATA)
        (presenter as VideoPresenter?)?.let {
            it.loadPage(context!!, pageIndex, maxDuration, ListMode.LOAD)
        }
    }

    override fun loadData() {
        if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadVideos()
        } else {
            ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), permissionRequestCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only an actual storage grant on this request code reloads, and only when the adapter is
        // still empty, which avoids loading the same page twice.
        if (requestCode == permissionRequestCode) {
            for (i in permissions.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED && Manifest.permission.READ_EXTERNAL_STORAGE == permissions[i]) {
                    val requireView = requireView()
                    val recyclerView: AlbumRecyclerView = requireView.findViewById(AppResources.ViewIds.rv_video_list_view)
                    val itemCount = recyclerView.adapter!!.itemCount
                    if (itemCount == 0) {
                        loadVideos()
                    }
                }
            }
        }
        // Every permission result is also forwarded to the capture handler, whatever its request
        // code.
        videoCapturer.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Called here because toolBar resolves through the activity's views.
        initToolbar()
    }

    override fun createPresenter(): VideoPresenter = VideoPresenter()

    fun showVideos(list: ArrayList<MediaItem>?, mode: ListMode) {
        // A null list shows the no-data state instead of touching the adapter.
        list?.let { interestedList ->
            val requireView = requireView()
            val videoRecyclerView = requireView.findViewById<AlbumRecyclerView>(AppResources.ViewIds.rv_video_list_view)
            val videoAdapter = videoRecyclerView.adapter as VideoAdapter
            pageIndex = when (mode) {
                ListMode.LOAD -> {
                    contentLayout.visibility = View.VISIBLE
                    tipsView.hide()
                    videoAdapter.clear()
                    videoAdapter.addItems(interestedList)
                    videoAdapter.notifyDataSetChanged()
                    // Index 1 is auto-selected because the first item is skipped; a list of 0 or 1
                    // items shows the empty text and hides the preview zone instead.
                    if (interestedList.size > 1) {
                        val initMaterial = interestedList[1]
                        MaterialRepository.instance.clearAll()
                        MaterialRepository.instance.addMaterial(initMaterial)
                        // Selection is posted 100 ms later on the toolbar rather than run at once.
                        toolBar.postDelayed(MaterialSelectTask(initMaterial, this, mode, interestedList), 100)
                    } else {
                        val view = requireView().findViewById<TextView>(AppResources.ViewIds.tv_videos_empty)
                        view.visibility = View.VISIBLE
                        val playerContainer: FrameLayout = requireView().findViewById<FrameLayout>(AppResources.ViewIds.rl_video_preview_zone)
                        playerContainer.visibility = View.GONE
                    }
                    // A fresh load always restarts paging at 0.
                    0
                }
                ListMode.LOAD_MORE -> {

                    videoAdapter.addItems(interestedList)
                    videoAdapter.notifyDataSetChanged()
                    // Appends the page to the adapter and advances the page counter; any other
                    // mode resets it to 0 without touching the adapter.
                    pageIndex + 1
                }
                else -> 0
            }
            // Empties the caller's list once its items have been passed to the adapter.
            interestedList.clear()
        } ?: showNoData()
    }

    private fun showNoData() {
        tipsView.showState(EmptyViewState.NO_DATA)
    }

    fun showError(err: ErrorEntity) {
        // Errors reuse the no-data state and add a toast carrying the error message.
        tipsView.showState(EmptyViewState.NO_DATA)
        showToast("load error:${err.message}")
    }

    private fun initToolbar() {
        setOnUpClick {
            activity!!.finish()
        }
        // The menu click and the click listener on the custom action view below both lead to
        // publishSelected, because a menu item with its own action view receives its clicks
        // through that view.
        setMenuItemClick(R.menu.menu_video_pick) { menuItem ->
            if (menuItem.itemId == R.id.action_next) {
                publishSelected()
            }
            true
        }
        toolBar.navigationIcon = this.resources.getDrawable(R.drawable.ic_return_white)
        // Transparent so the video preview shows through behind the toolbar.
        toolBar.setBackgroundColor(Color.TRANSPARENT)
        val menuItem = toolBar.menu.findItem(R.id.action_next)
        val view = menuItem.actionView
        val publishTextView = view.findViewById<View>(R.id.tv_custom_menu)
        publishTextView.setOnClickListener {
            publishSelected()
        }
    }

    private fun publishSelected() {
        if (selectedMaterial != null) {
            val interestedSelectedMaterial = selectedMaterial!!
            // A file over the size limit only shows a toast and keeps the player running.
            if (PublishService.isWithinSizeLimit(interestedSelectedMaterial.path)) {
                val instance = VideoPlayer.getInstance(context)
                // Stops and releases playback before leaving the screen.
                instance.pause()
                instance.release()
                // The result is an intent with action "inner_intent" whose "data" extra is a
                // one-item list holding the chosen material.
                val intent = Intent("inner_intent")
                intent.putParcelableArrayListExtra("data", arrayListOf(interestedSelectedMaterial))
                activity!!.apply {
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            } else {
                showToast(getString(R.string.publish_beyond_max_length))
                return
            }
        } else {
            // With nothing chosen, a hint toast is shown and the activity stays open.
            showToast(getString(R.string.publish_pick_video_hint))
        }
    }
}

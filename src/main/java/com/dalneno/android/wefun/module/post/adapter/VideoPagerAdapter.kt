/*
 * Shows a list of comment videos as swipeable pages. All pages share one video player, and each
 * page has a preview image, a texture, a control bar, a play button and a spinner. instantiateItem
 * builds a page and keeps it in pageViews, and every view getter looks up through that map, so
 * calls for a page that is not built do nothing. The first page's first draw starts playVideo,
 * which points the shared player, its listeners and the control callbacks at one position's views.
 * The controls hide themselves through PageHandler after a delay. A play-time counter
 * (lastTickTime, playedSeconds, videoId, playSource) is flushed to MediaStatistics by
 * reportPlayback.
 */
package com.dalneno.android.wefun.module.post.adapter

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Message
import android.transition.Transition
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.PagerAdapter
import com.dalneno.android.common.BaseActivity
import com.dalneno.android.common.util.DeviceInfo
import com.dalneno.android.common.util.Logger
import com.dalneno.android.common.util.statusbar.StatusBarUtil
import com.dalneno.android.wefun.AppApplication
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.CommentItem
import com.dalneno.android.wefun.image2.ImageLoader
import com.dalneno.android.wefun.module.common.DialogHelper
import com.dalneno.android.wefun.module.common.view.VideoControlView
import com.dalneno.android.wefun.module.post.browse.MediaBrowseFragment
import com.dalneno.android.wefun.module.post.browse.ScreenOrientation
import com.dalneno.android.wefun.module.post.bus.MediaStatistics
import com.dalneno.android.wefun.module.post.bus.SharedElementHelper
import com.dalneno.android.wefun.prefs.PrefValue
import com.dalneno.android.wefun.util2.SpinAnimation
import com.dalneno.telecom.exoplayer.player.CustomExoPlayer
import com.dalneno.telecom.exoplayer.player.VideoPlayer
import com.dalneno.telecom.exoplayer.ui.AutosizeTexture
import com.google.android.exoplayer2.video.VideoListener
import me.relex.photodraweeview.PhotoDraweeView

/**
 * Implements PhotoViewProvider through getPhotoView, which returns each page's preview image.
 */
class VideoPagerAdapter(
        private val fragment: MediaBrowseFragment,
        private val mediaList: ArrayList<CommentItem>?,
        private val initialIndex: Int,
        private val skipEnterTransition: Boolean
) : PagerAdapter(), PhotoViewProvider {

    companion object

    /**
     * Set only when the enter-transition path starts the initial page, so that path plays it at
     * most once. The direct path in playWhenDrawn leaves this flag false.
     */
    private var transitionDone = false
    /**
     * The id that the next reportPlayback charges the counted seconds to. It changes only when a
     * progress tick looks like a restart.
     */
    private var videoId = 0L
    private var currentIndex: Int = 0
    /**
     * Whole seconds played since the last report. Pauses and reportPlayback add to it, and it
     * returns to 0 after each report.
     */
    private var playedSeconds = 0L
    private var playSource = 0
    private var videoListener: VideoListener? = null
    private val handler = PageHandler()
    /**
     * Keyed by page position. It is filled in instantiateItem and emptied in destroyItem, so
     * getters for pages the pager has not built return null.
     */
    private val pageViews: MutableMap<Int, View> = mutableMapOf()
    /**
     * The !! means the fragment must be attached the first time any of these lazy values is read.
     */
    private val context: Context by lazy { fragment.activity!! }
    private val fadInAnim: Animation by lazy { AnimationUtils.loadAnimation(context, R.anim.fade_in) }
    private val fadOutAnim: Animation by lazy { AnimationUtils.loadAnimation(context, R.anim.fade_out) }
    /**
     * Start of the interval currently being counted. Play, report and reset move it forward.
     */
    private var lastTickTime = System.currentTimeMillis()
    /**
     * Posts a message instead of hiding directly, so PageHandler picks the pager's current page
     * when the delay ends.
     */
    private val hideControlsRunnable = Runnable { handler.obtainMessage(1).sendToTarget() }

    /**
     * A null list gives zero pages.
     */
    override fun getCount(): Int = mediaList?.size ?: 0

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The view is inflated without attaching and is added to the container at the end. This is
        // the contract PagerAdapter expects.
        val view = LayoutInflater.from(context).inflate(R.layout.media_browse_video_item, container, false)
        // Must come before the getters below, because they find views only through pageViews.
        pageViews[position] = view

        val photoView = getPhotoView(position)
        // Assumes the item exists and has at least one resource. Only the first resource is shown,
        // and a missing one throws.
        val item = mediaList?.get(position)!!
        val resource = item.resources!![0]
        val activity = context as BaseActivity

        // The layout must contain the preview id, or the !! throws.
        ImageLoader.newBuilder().setUrl(resource.thumbLink).applyTo(photoView!!)

        // INVISIBLE keeps the spinner's layout space, and bringToFront stacks it above its
        // siblings before buffering can show it.
        makeInvisible(getProgressView(position))
        // The name is built from the position and the resource, so the shared-element transition
        // can pair this preview with the same key elsewhere.
        ViewCompat.setTransitionName(photoView, SharedElementHelper.transitionKey(position, resource))
        playWhenDrawn(photoView, position, activity)

        container.addView(view)
        return view
    }

    /**
     * Dropping the entry makes later callbacks for this position find no views and skip their
     * work.
     */
    override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
        container.removeView(any as View)
        pageViews.remove(position)
    }

    /**
     * instantiateItem returns the page view itself as the key object.
     */
    override fun isViewFromObject(view: View, any: Any): Boolean = view === any

    /**
     * Uses a one-shot pre-draw hook. Every page's first draw resumes the postponed enter
     * transition, but only the initial page starts playback. It returns true so the frame is
     * drawn.
     */
    private fun playWhenDrawn(view: View, position: Int, activity: FragmentActivity) {
        view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                view.viewTreeObserver.removeOnPreDrawListener(this)
                activity.supportStartPostponedEnterTransition()
                // Only the page the browser opened on autoplays. Other pages play only when
                // playVideo is called for them.
                if (initialIndex == position && !transitionDone) {
                    // On API 22+ without a notch and without skipEnterTransition, playback waits
                    // for the enter transition to end. Otherwise it starts on the first draw.
                    if (!skipEnterTransition && Build.VERSION.SDK_INT >= 22 && !StatusBarUtil.hasNotchInScreen(context)) {
                        // Start playback only once the shared element transition has finished
                        activity.window.enterTransition.addListener(object : Transition.TransitionListener {
                            // If the initial page is built more than once before the transition
                            // ends, each build adds a listener. The flag keeps playback to a
                            // single start.
                            override fun onTransitionEnd(transition: Transition?) {
                                if (!transitionDone) {
                                    transitionDone = true
                                    playVideo(position)
                                }
                            }

                            override fun onTransitionResume(transition: Transition?) {
                            }

                            override fun onTransitionPause(transition: Transition?) {
                            }

                            override fun onTransitionCancel(transition: Transition?) {
                            }

                            override fun onTransitionStart(transition: Transition?) {
                            }
                        })
                    } else {
                        playVideo(position)
                    }
                    return true
                }
                return true
            }
        })
    }

    fun getPageView(position: Int): View? = pageViews[position]

    override fun getPhotoView(position: Int): PhotoDraweeView? = getPageView(position)?.findViewById(R.id.media_browse_video_preview)

    fun getTextureView(position: Int): AutosizeTexture? = getPageView(position)?.findViewById(R.id.media_browse_video_view)

    fun getControlView(position: Int): VideoControlView? = getPageView(position)?.findViewById(R.id.media_browse_video_control)

    fun getPlayButton(position: Int): ImageView? = getPageView(position)?.findViewById(R.id.media_browse_video_play_view)

    private fun getProgressView(position: Int): ImageView? = getPageView(position)?.findViewById(R.id.media_browse_video_progress_view)

    private fun hide(view: ImageView?) {
        view?.clearAnimation()
        view?.visibility = View.GONE
    }

    private fun show(view: ImageView?) {
        view?.visibility = View.VISIBLE
        view?.bringToFront()
        view?.startAnimation(SpinAnimation.spinAnimation)
    }

    private fun makeInvisible(view: ImageView?) {
        view?.visibility = View.INVISIBLE
        view?.bringToFront()
    }

    /**
     * seekPosition is passed straight to player.play and defaults to 0. Each call replaces the
     * callbacks that earlier positions set on the shared player.
     */
    fun playVideo(position: Int, seekPosition: Int = 0) {
        val resource = mediaList!![position].resources!![0]
        val url = resource.downloadLink

        var player = VideoPlayer.getInstance(context)
        // Recreate the shared player when it is empty or holds another video
        if (player.getPlayer() == null || player.getCurrentUrl() != url) {
            player.stop()
            player.release()
            player = VideoPlayer.getInstance(context)
        }

        // Assumes the shared player wraps a CustomExoPlayer. Another type throws a
        // ClassCastException here.
        getControlView(position)?.player = (player.getPlayer() as CustomExoPlayer).getExoPlayer()
        getControlView(position)?.rotateAction = { fragment.toggleOrientation() }
        // The big play button delegates to the control view, so both use the same play and pause
        // path.
        getPlayButton(position)?.setOnClickListener { getControlView(position)?.clickPlayButton() }
        // Starting playback opens a new counting interval.
        getControlView(position)?.beforePlayCallback = {
            getPlayButton(position)?.setImageResource(R.drawable.media_browse_video_big_pause_icon)
            lastTickTime = System.currentTimeMillis()
        }
        // Closes the interval in whole seconds. For example, play at 10,000 ms and pause at 13,700
        // ms adds 3, and the 700 ms are dropped.
        getControlView(position)?.beforePauseCallback = {
            getPlayButton(position)?.setImageResource(R.drawable.media_browse_video_big_play_icon)
            val playing = VideoPlayer.getInstance(context)
            if (playing.isPlaying()) {
                playedSeconds += (System.currentTimeMillis() - lastTickTime) / 1000
            }
        }
        // Any other control use restarts the 3.5-second hide timer. Scrubbing cancels the timer so
        // the bar stays up while dragging, and it restarts when the drag ends.
        getControlView(position)?.otherCallback = { scheduleHide() }
        getControlView(position)?.scrubStartCallback = { cancelHide() }
        getControlView(position)?.scrubStopCallback = { scheduleHide() }

        // Replaces any earlier progress listener, so only this position's control bar receives
        // progress updates.
        player.setOnProgressListener(object : VideoPlayer.OnProgressListener {
            override fun onProgress(currentTime: Int, totalTime: Int) {
                getControlView(position)?.updateProgress(currentTime.toLong(), totalTime.toLong())
                currentIndex = position
                // Playback (re)started: flush the accumulated play time under the video it was
                // played on, then count for this one
                if (currentTime < 100) {
                    reportPlayback()
                    videoId = resource.resId
                }
                // Stores the latest total time. reportPlayback passes it as the third stats value.
                playSource = totalTime
            }
        })

        // The shared player outlives the pages: the previous page's listener is removed first.
        videoListener?.let { player.removeVideoListener(it) }
        // The preview stays on top until a real frame is rendered. Then it hides and the control
        // bar appears.
        videoListener = object : VideoListener {
            override fun onRenderedFirstFrame() {
                getPhotoView(position)?.visibility = View.INVISIBLE
                getControlView(position)?.visibility = View.VISIBLE
            }

        }
        player.addVideoListener(videoListener!!)

        player.setOnPlayStateListener(object : VideoPlayer.OnPlayStateListener {
            override fun onStop() {
            }

            // Once prepared, the spinner and texture are swapped and the hide timer starts.
            // Tapping the page then toggles the controls.
            override fun onPrepared(mp: MediaPlayer) {
                hide(getProgressView(position))
                getTextureView(position)?.visibility = View.VISIBLE
                scheduleHide()
                getPageView(position)?.setOnClickListener {
                    val controlView = getControlView(position)
                    if (controlView != null && controlView.visibility == View.VISIBLE) {
                        hideControls(position)
                    } else {
                        showControls(position)
                    }
                }
                // The prompt appears only off Wi-Fi, while the setting (default true) is on, and
                // while the application flag is false. Playback is paused until the user picks an
                // option, and Cancel leaves it paused.
                if (!DeviceInfo.isWifiConnected(context)
                        && PrefValue("KEY_SETTING_ONLY_WIFI_AUTO", true).value
                        && !AppApplication.initialized) {
                    getControlView(position)?.pause()
                    DialogHelper.createDialogForResId(
                            context as Activity,
                            R.string.common_tips,
                            R.string.media_video_auto_play_in_4G_tips,
                            null,
                            R.string.common_cancel,
                            DialogInterface.OnClickListener { _, _ -> },
                            R.string.common_always_allow,
                            DialogInterface.OnClickListener { _, _ ->
                                PrefValue("KEY_SETTING_ONLY_WIFI_AUTO", false).value = false
                                // "Always allow" turns the setting off for good, so the prompt
                                // will not appear again.
                                getControlView(position)?.play()
                            },
                            context.resources.getColor(R.color.common_text_color),
                            R.string.common_continue_play,
                            DialogInterface.OnClickListener { _, _ ->
                                AppApplication.initialized = true
                                // "Continue" sets the application flag instead, so the prompt is
                                // skipped while that flag stays true.
                                getControlView(position)?.play()
                            }
                    ).show()
                }
            }

            // The spinner tracks buffering. Here hide() stops its spin animation before removing
            // it.
            override fun onBufferingEnd(mp: MediaPlayer) {
                hide(getProgressView(position))
            }

            override fun onBufferingStart(mp: MediaPlayer) {
                show(getProgressView(position))
            }

            override fun onCompletion(mp: MediaPlayer) {

            }
        })

        val video = getTextureView(position)
        video?.let {
            var ratio = 1.0f
            // A zero width or height falls back to square. For example, 1280 and 720 give 1.78.
            if (resource.thumbWidth != 0 && resource.thumbHeight != 0) {
                ratio = resource.thumbWidth * 1.0f / resource.thumbHeight
            }
            video.setAspectRatio(ratio)

            Logger.debug("aspect ratio:$ratio", tag = "pdw")
        }

        // The texture is null if this page is not built, and it is passed as is.
        player.play(url, video, true, true, seekPosition)
    }

    /**
     * Cancels any pending hide first. It fades in only views that are not already visible, so
     * repeated taps do not restart the animation.
     */
    private fun showControls(position: Int) {
        cancelHide()
        val controlView = getControlView(position)
        val playButton = getPlayButton(position)
        if (controlView == null || controlView.visibility != View.VISIBLE) {
            controlView?.visibility = View.VISIBLE
            playButton?.visibility = View.VISIBLE
            controlView?.startAnimation(fadInAnim)
            playButton?.startAnimation(fadInAnim)
        }
        // In landscape, the fragment's bottom bar appears and hides together with the controls.
        if (fragment.getOrientation() == ScreenOrientation.LANDSCAPE
                && fragment.bottomLayout.visibility != View.VISIBLE) {
            fragment.bottomLayout.visibility = View.VISIBLE
            fragment.bottomLayout.startAnimation(fadInAnim)
        }
        scheduleHide()
    }

    /**
     * Does nothing visible while paused, so a paused video keeps its controls. Any pending hide is
     * always cancelled.
     */
    fun hideControls(position: Int) {
        val playing = VideoPlayer.getInstance(context)
        if (playing.isPlaying()) {
            val controlView = getControlView(position)
            val playButton = getPlayButton(position)
            if (controlView == null || controlView.visibility != View.GONE) {
                controlView?.visibility = View.GONE
                playButton?.visibility = View.GONE
                controlView?.startAnimation(fadOutAnim)
                playButton?.startAnimation(fadOutAnim)
            }
            if (fragment.getOrientation() == ScreenOrientation.LANDSCAPE
                    && fragment.bottomLayout.visibility != View.GONE) {
                fragment.bottomLayout.visibility = View.GONE
                fragment.bottomLayout.startAnimation(fadOutAnim)
            }
        }
        cancelHide()
    }

    private fun cancelHide() {
        handler.removeCallbacks(hideControlsRunnable)
    }

    /**
     * Removes the previous post first, so at most one hide is pending.
     */
    private fun scheduleHide() {
        handler.removeCallbacks(hideControlsRunnable)
        handler.postDelayed(hideControlsRunnable, 3500)
    }

    /**
     * Counts time since lastTickTime only while playing and only if at least 1 second has passed.
     * For example, 2,600 ms adds 2. While paused, nothing is added, because the pause callback has
     * already counted that interval.
     */
    fun reportPlayback() {
        val currentTime = System.currentTimeMillis()
        var newTime = (currentTime - lastTickTime) / 1000
        val player = VideoPlayer.getInstance(context)
        if (player.isPlaying() && newTime >= 1) {
            playedSeconds += newTime
        }
        // Nothing is sent when no seconds were counted. Either way, the counter and the interval
        // start are reset below.
        if (playedSeconds > 0) {
            Logger.debug("playPosition = $playedSeconds")
            MediaStatistics.addVideoStats(videoId, playedSeconds.toInt(), playSource)
        }
        lastTickTime = System.currentTimeMillis()
        playedSeconds = 0L
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter.
     */
    private inner class PageHandler : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            if (msg != null && msg.what == 1) {
                // Uses the pager's current item when the message fires, not the position that
                // scheduled it. A null pager throws here.
                hideControls(fragment.getViewPager()!!.currentItem)
            }
        }
    }

}

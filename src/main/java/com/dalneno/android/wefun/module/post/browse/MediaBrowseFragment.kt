/*
 * Shows one parcelled media item (a post, a comment or a child comment) as a full-screen pager of
 * images or videos, with share, like and unlike buttons and a page counter. loadData either shows
 * the item at once or, for a child comment, shows a spinner and asks the presenter to load it.
 * showMedia then picks video or image mode from the first resource and builds the matching
 * adapter. In video mode, appendComments adds more items as pages, and the like/unlike handlers
 * act on the item at the current page. The shared orientation field decides how toggleOrientation,
 * the system UI helpers and back handling behave, and the lifecycle callbacks pause, resume and
 * release playback.
 */
package com.dalneno.android.wefun.module.post.browse

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Message
import android.os.Parcelable
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dalneno.android.common.message.RxBus
import com.dalneno.android.common.mvp.BaseFragment
import com.dalneno.android.common.network.ErrorEntity
import com.dalneno.android.common.util.DeviceInfo
import com.dalneno.android.common.util.FileUtils
import com.dalneno.android.common.util.MediaFiles
import com.dalneno.android.wefun.AppApplication
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.Comment
import com.dalneno.android.wefun.comment.CommentListResponse
import com.dalneno.android.wefun.comment.CommentItem as IMedia
import com.dalneno.android.wefun.comment.LikeState
import com.dalneno.android.wefun.comment.MediaType
import com.dalneno.android.wefun.comment.Post
import com.dalneno.android.wefun.comment.ReviewStatus
import com.dalneno.android.wefun.comment.ResourceType
import com.dalneno.android.wefun.comment.TargetType
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.module.common.view.NoScrollViewPager
import com.dalneno.android.wefun.module.post.adapter.MediaBrowseAdapter as MediaImageBrowseAdapter
import com.dalneno.android.wefun.module.post.adapter.VideoPagerAdapter as MediaVideoBrowseAdapter
import com.dalneno.android.wefun.module.post.bus.MediaStatistics
import com.dalneno.android.wefun.module.post.bus.PostEvents
import com.dalneno.android.wefun.module.post.presenter.ActionContract
import com.dalneno.android.wefun.module.post.presenter.CommentListPresenter
import com.dalneno.android.wefun.module.post.presenter.SubmitState
import com.dalneno.android.wefun.share.SharePopup
import com.dalneno.android.wefun.util2.SpinAnimation
import com.dalneno.android.wefun.util2.TimeFormatter
import com.dalneno.android.wefun.util2.dpToPx
import com.dalneno.android.wefun.util2.showLongToast
import com.dalneno.android.wefun.util2.showToast
import com.dalneno.android.wefun.util2.showToastRes
import com.dalneno.executor.TaskExecutor
import com.dalneno.telecom.exoplayer.player.ExoPlayerManager
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.io.File

/**
 * 图片或视频浏览
 */
class MediaBrowseFragment : BaseFragment() {
    /**
     * Its scroll flag is switched off in landscape, so the user cannot swipe away from a
     * fullscreen video.
     */
    private var viewPager: NoScrollViewPager? = null
    private var countView: TextView? = null
    /**
     * Assigned in showMedia to either the video or the image adapter. Its runtime type chooses the
     * branch in the page listener, the vote handlers, toggleOrientation, back handling and the
     * lifecycle callbacks.
     */
    private var adapter: PagerAdapter? = null

    /**
     * getInt returns 0 when the key is missing, and the elvis gives 0 when there are no arguments,
     * so the pager starts at the first page by default.
     */
    private val initialIndex: Int by lazy {
        (arguments?.getInt("key_res_index") ?: 0)
    }

    /**
     * Lazy, so the cast from "key_media" happens on first use in loadData. It fails there if the
     * argument is missing or is not this type.
     */
    private val media: IMedia by lazy {
        arguments?.getParcelable<Parcelable>("key_media") as IMedia
    }

    /**
     * loading is true from loadData until showMedia or handleError runs. enabled is what
     * isLazyLoadEnabled reports to BaseFragment.
     */
    private var loading = false
    private var enabled = false

    lateinit var closeButton: ImageView
    lateinit var bottomLayout: ViewGroup
    private lateinit var downloadButton: ImageView
    private lateinit var shareButton: CheckBox
    private lateinit var likeButton: CheckBox
    private lateinit var unlikeButton: CheckBox
    private lateinit var loadingView: ImageView
    /**
     * Created without a looper argument, so it binds to the thread that constructs the fragment.
     * saveImage posts its download result through it, so the MediaStore and toast work runs there
     * and not on the executor thread.
     */
    private val handler = Handler()

    /**
     * In video mode each entry is one pager page: the root item is at index 0 and appended
     * comments follow, so a page index maps straight to an item. In image mode it holds only the
     * root item.
     */
    private val mediaList = ArrayList<IMedia>()

    /**
     * Uses context!!, so it may only be called while the fragment is attached.
     */
    override fun createPresenter(): CommentListPresenter {
        return CommentListPresenter(context!!)
    }

    override fun isLazyLoadEnabled(): Boolean {
        return enabled
    }

    override fun createContentView(): View {
        return View.inflate(context, R.layout.media_browse_fragment, null)
    }

    /**
     * Only the close button gets a listener here. The download, share, like and unlike buttons are
     * wired in showMedia once the media type is known.
     */
    override fun initView(parent: ViewGroup) {
        viewPager = parent.findViewById(R.id.media_browse_viewpager)
        countView = parent.findViewById(R.id.media_browse_count)
        bottomLayout = parent.findViewById(R.id.media_browse_bottom_layout)
        closeButton = parent.findViewById(R.id.media_browse_close_btn)
        downloadButton = parent.findViewById(R.id.media_browse_download_btn)
        shareButton = parent.findViewById(R.id.media_browse_share_btn)
        likeButton = parent.findViewById(R.id.media_browse_like_btn)
        unlikeButton = parent.findViewById(R.id.media_browse_unlike_btn)
        loadingView = parent.findViewById(R.id.media_browse_progress_view)

        // The close button is visible only in landscape (see toggleOrientation), so tapping it
        // always returns to portrait.
        closeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                toggleOrientation()
            }
        })
    }

    override fun loadData() {
        loading = true
        // A child comment is shown only after the presenter loads it. The spinner started here is
        // stopped at the top of showMedia.
        if (media.itemType == TargetType.CHILD_COMMENT) {
            loadingView.visibility = View.VISIBLE
            loadingView.startAnimation(SpinAnimation.spinAnimation)
            val cl = getPresenter() as CommentListPresenter?
            cl?.loadComment(media.id)
        } else {
            showMedia(media, initialIndex)
        }
    }

    /**
     * i is the page to open first. It is used both for the pager position and for the counter
     * text.
     */
    fun showMedia(mediaData: IMedia, i: Int) {
        loading = false
        loadingView.visibility = View.GONE
        loadingView.clearAnimation()
        val items = mediaData.resources

        // With no resources there is nothing to page through, so the user gets an error toast and
        // the host activity closes.
        if (items == null || items.size == 0) {
            showToastRes(R.string.media_browse_load_error_null)
            activity!!.finish()
            return
        }

        // Subscribing again replaces any earlier subscription, so only the latest item's share
        // count is refreshed from bus messages.
        subscribeMessages(mediaData)

        // Only the first resource is checked, so an item whose first resource is a video is shown
        // entirely in video mode.
        when (items!![0].resType) {
            ResourceType.VIDEO, ResourceType.COMMENT_VIDEO -> {
                AppApplication.instance.logEvent(10000003, "video")
                // The list itself is passed to the video adapter, so comments added later by
                // appendComments become extra pages of the same adapter.
                mediaList.add(mediaData)
                MediaStatistics.clearVideoStats()
                // The last argument tells the adapter whether the root item is a child comment.
                adapter = MediaVideoBrowseAdapter(this, mediaList, i, media.itemType == TargetType.CHILD_COMMENT)
            }
            else -> {
                AppApplication.instance.logEvent(10000003, "pic")
                mediaList.add(mediaData)
                // Image pages are the resources of one item, so the pager position indexes items
                // directly when saving the current picture.
                downloadButton.visibility = View.VISIBLE
                downloadButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val mediaItem = items!![viewPager!!.currentItem]
                        saveImage(mediaItem.resId, mediaItem.downloadLink, mediaItem.picType)
                    }
                })
                adapter = MediaImageBrowseAdapter(context!!, items, i, media.itemType == TargetType.CHILD_COMMENT)
            }
        }

        viewPager!!.adapter = adapter
        viewPager!!.currentItem = i
        // For example, i = 0 with 3 pages shows "1 / 3". A single page shows no counter.
        if (adapter!!.count > 1) {
            countView?.text = (i + 1).toString() + " / " + adapter!!.count
        } else {
            countView?.text = ""
        }

        // Counts are shown raw here, but after a vote the handlers format them with
        // formatCountShort.
        shareButton.text = mediaData.shareNum.toString()
        likeButton.text = mediaData.likeNum.toString()
        unlikeButton.text = mediaData.unlikeNum.toString()
        // Both boxes are cleared first, so any voteType other than LIKE or UNLIKE leaves neither
        // one checked.
        likeButton.isChecked = false
        unlikeButton.isChecked = false
        if (mediaData.voteType == LikeState.LIKE) {
            likeButton.isChecked = true
        } else if (mediaData.voteType == LikeState.UNLIKE) {
            unlikeButton.isChecked = true
        }

        bindActionButtons()
        MediaStatistics.reportMediaClick(context!!, adapter, mediaList, i)
        // The counter is kept in step with the page. In video mode the vote buttons are also
        // rebound to the item of the new page.
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Moving to position 2 of 5 pages shows "3 / 5".
            override fun onPageSelected(position: Int) {
                if (viewPager!!.adapter!!.count > 1) {
                    countView?.text = (position + 1).toString() + " / " + adapter!!.count
                } else {
                    countView?.text = ""
                }

                // Each video page is its own item. Playback is reported before the controls at the
                // new position are hidden, and then the counts and checked states come from that
                // page's item.
                if (adapter is MediaVideoBrowseAdapter) {
                    (adapter as MediaVideoBrowseAdapter).reportPlayback()
                    (adapter as MediaVideoBrowseAdapter).hideControls(position)
                    val newM = mediaList[position]
                    shareButton.text = newM.shareNum.toString()
                    likeButton.text = newM.likeNum.toString()
                    unlikeButton.text = newM.unlikeNum.toString()
                    likeButton.isChecked = false
                    unlikeButton.isChecked = false
                    if (newM.voteType == LikeState.LIKE) {
                        likeButton.isChecked = true
                    } else if (newM.voteType == LikeState.UNLIKE) {
                        unlikeButton.isChecked = true
                    }
                } else {
                    (adapter as MediaImageBrowseAdapter).onPositionChanged(position)
                }
                // Called on every page change and once in showMedia, so each page viewed is
                // reported, including the first.
                MediaStatistics.reportMediaClick(context!!, adapter, mediaList, position)
            }
        })

        // Only video mode asks the presenter for the comment list. appendComments adds the
        // returned entries as further pages.
        if (adapter is MediaVideoBrowseAdapter) {
            val cl = getPresenter() as CommentListPresenter?
            cl?.loadCommentList(mediaData)
        }
    }

    private fun bindActionButtons() {
        shareButton.setOnClickListener( object : View.OnClickListener{
            override fun onClick(view: View?) {
                if (mediaList == null || mediaList.isEmpty()) {
                    return
                }
                // Sharing always targets the root item at index 0, paired with the current page
                // index, even when the pager shows an appended comment.
                val commentItem = mediaList[0]
                // A post under review cannot be shared. Items that are neither posts nor comments
                // do nothing on share.
                if (TargetType.POST == commentItem.itemType) {
                    val post = commentItem as Post
                    if (post.checkState == ReviewStatus.REVIEWING) {
                        Toast.makeText(context!!, R.string.personal_info_post_reviewing, Toast.LENGTH_SHORT).show()
                    } else {
                        SharePopup.showForPost(context, post, viewPager!!.currentItem,getPresenter() as ActionContract?, shareButton, true)
                    }
                } else if (TargetType.COMMENT == commentItem.itemType) {
                    val comment = commentItem as Comment
                    SharePopup.showForComment(context, comment, viewPager!!.currentItem, getPresenter() as ActionContract?, shareButton, true)
                }
            }
        })

        // By the time the click fires, the CheckBox has already toggled its own checked state. So
        // the handler reads the new state, and each early exit flips it back to undo the tap.
        likeButton.setOnClickListener( object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Without network the tap is undone and a toast explains why.
                if (!DeviceInfo.isNetworkAvailable(context)) {
                    likeButton.isChecked = !likeButton.isChecked
                    this@MediaBrowseFragment.showToastRes(R.string.common_error_network_unavailable)
                    return
                }

                // A guest's tap is undone and login starts, so no vote is counted for a user who
                // is not logged in.
                if (!LoginAuthen.instance.isLoggedIn) {
                    likeButton.isChecked = !likeButton.isChecked
                    LoginAuthen.instance.login(null)
                    return
                }

                // In video mode the vote goes to the item on screen. In image mode it goes to the
                // single root item.
                val commentItem: IMedia
                if (adapter is MediaVideoBrowseAdapter) {
                    commentItem = mediaList[viewPager!!.currentItem]
                } else {
                    commentItem = mediaList[0]
                }
                // Only posts and comments map to a presenter resource type. For other item types
                // the counts change locally and are broadcast, but no vote request is sent.
                var resType: com.dalneno.android.wefun.module.post.presenter.ResourceType? = null
                when (commentItem.itemType) {
                    TargetType.POST -> resType = com.dalneno.android.wefun.module.post.presenter.ResourceType.POST
                    TargetType.COMMENT -> resType = com.dalneno.android.wefun.module.post.presenter.ResourceType.COMMENT
                    else -> {}
                }
                // Votes on a post under review are refused and the tap is undone.
                if (TargetType.POST == commentItem.itemType) {
                    val post = commentItem as Post
                    if (post.checkState == ReviewStatus.REVIEWING) {
                        Toast.makeText(context!!, R.string.personal_info_post_reviewing, Toast.LENGTH_SHORT).show()
                        likeButton.isChecked = !likeButton.isChecked
                        return
                    }
                }

                // Example: likes 5 and unlikes 2 with unlike checked becomes likes 6 and unlikes
                // 1, with voteType LIKE, and a NEW like vote is sent.
                if (likeButton.isChecked) {
                    commentItem.likeNum++
                    likeButton.text = TimeFormatter.formatCountShort(commentItem.likeNum)
                    commentItem.voteType = LikeState.LIKE
                    if (unlikeButton.isChecked) {
                        unlikeButton.isChecked = false
                        --commentItem.unlikeNum
                        unlikeButton.text = TimeFormatter.formatCountShort(commentItem.unlikeNum)
                    }
                    if (resType != null) {
                        val cl = getPresenter() as CommentListPresenter?
                        cl?.vote(context!!, commentItem.id, LoginAuthen.instance.currentUser.id, LikeState.LIKE, resType!!, SubmitState.NEW)
                    }
                } else {
                    // Unchecking lowers the like count. voteType is reset only if it was LIKE, and
                    // a CANCEL like vote is sent.
                    --commentItem.likeNum
                    likeButton.text = TimeFormatter.formatCountShort(commentItem.likeNum)
                    if (commentItem.voteType == LikeState.LIKE){
                        commentItem.voteType = LikeState.NONE
                    }
                    if (resType != null) {
                        val cl = getPresenter() as CommentListPresenter?
                        cl?.vote(context!!, commentItem.id, LoginAuthen.instance.currentUser.id, LikeState.LIKE, resType!!, SubmitState.CANCEL)
                    }
                }
                // The changed item is broadcast so other screens showing the same post or comment
                // can update their counts.
                if (commentItem is Post) {
                    PostEvents.sendPostUpdate(commentItem)
                } else if (commentItem is Comment) {
                    PostEvents.sendCommentUpdate(commentItem)
                }
            }
        })

        // Mirrors the like handler with the roles swapped: it also undoes the tap on an early exit
        // and clears an opposing like.
        unlikeButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                if (!DeviceInfo.isNetworkAvailable(context)) {
                    unlikeButton.isChecked = !unlikeButton.isChecked
                    this@MediaBrowseFragment.showToastRes(R.string.common_error_network_unavailable)
                    return
                }

                if (!LoginAuthen.instance.isLoggedIn) {
                    unlikeButton.isChecked = !unlikeButton.isChecked
                    LoginAuthen.instance.login(null)
                    return
                }

                val commentItem: IMedia
                if (adapter is MediaVideoBrowseAdapter) {
                    commentItem = mediaList[viewPager!!.currentItem]
                } else {
                    commentItem = mediaList[0]
                }
                var resType: com.dalneno.android.wefun.module.post.presenter.ResourceType? = null
                when (commentItem!!.itemType) {
                    TargetType.POST -> resType = com.dalneno.android.wefun.module.post.presenter.ResourceType.POST
                    TargetType.COMMENT -> resType = com.dalneno.android.wefun.module.post.presenter.ResourceType.COMMENT
                    else -> {}
                }
                if (TargetType.POST == commentItem.itemType) {
                    val post = commentItem as Post
                    if (post.checkState == ReviewStatus.REVIEWING) {
                        Toast.makeText(context!!, R.string.personal_info_post_reviewing, Toast.LENGTH_SHORT).show()
                        unlikeButton.isChecked = !unlikeButton.isChecked
                        return
                    }
                }

                // Example: unlikes 2 and likes 5 with like checked becomes unlikes 3 and likes 4,
                // with voteType UNLIKE, and a NEW unlike vote is sent.
                if (unlikeButton.isChecked) {
                    commentItem.unlikeNum++
                    unlikeButton.text = TimeFormatter.formatCountShort(commentItem.unlikeNum)
                    commentItem.voteType = LikeState.UNLIKE
                    if (likeButton.isChecked) {
                        likeButton.isChecked = false
                        --commentItem.likeNum
                        likeButton.text = TimeFormatter.formatCountShort(commentItem.likeNum)
                    }
                    if (resType != null) {
                        val cl = getPresenter() as CommentListPresenter?
                        cl?.vote(context!!, commentItem.id, LoginAuthen.instance.currentUser.id, LikeState.UNLIKE, resType!!, SubmitState.NEW)
                    }
                } else {
                    // Unchecking lowers the unlike count. voteType is reset only if it was UNLIKE,
                    // and a CANCEL unlike vote is sent.
                    --commentItem.unlikeNum
                    unlikeButton.text = TimeFormatter.formatCountShort(commentItem.unlikeNum)
                    if (commentItem.voteType == LikeState.UNLIKE){
                        commentItem.voteType = LikeState.NONE
                    }
                    if (resType != null) {
                        val cl = getPresenter() as CommentListPresenter?
                        cl?.vote(context!!, commentItem.id, LoginAuthen.instance.currentUser.id, LikeState.UNLIKE, resType!!, SubmitState.CANCEL)
                    }
                }
                if (commentItem is Post) {
                    PostEvents.sendPostUpdate(commentItem)
                } else if (commentItem is Comment) {
                    PostEvents.sendCommentUpdate(commentItem)
                }
            }
        })
    }

    /**
     * Each entry in the response list becomes a new page after the existing ones. The list!! means
     * a response without a list throws here.
     */
    fun appendComments(commentListResponse: CommentListResponse) {
        mediaList.addAll(commentListResponse.list!!)
        adapter?.notifyDataSetChanged()

        // The counter is rewritten only when there is more than one page, so the current position
        // is kept, for example "1 / 4" after three comments are appended to one video.
        if (adapter!!.count > 1) {
            countView?.text = (viewPager!!.currentItem + 1).toString() + " / " + adapter!!.count
        }
    }

    fun getViewPager() : NoScrollViewPager? {
        return viewPager
    }

    /**
     * The error message, if any, is shown as a toast. The screen closes only when no page is
     * showing, so an error after pages are visible leaves them in place.
     */
    fun handleError(err: ErrorEntity) {
        loading = false
        if (err.getMessage() != null) {
            showToast(err.getMessage()!!)
        }
        if (adapter == null || adapter!!.count == 0) {
            activity!!.finish()
        }
    }

    private var messageDisposable: Disposable? = null
    /**
     * The old subscription is removed from the fragment's disposables before the new one is added,
     * so the set holds only the current subscription.
     */
    private fun subscribeMessages(item: IMedia?) {
        if (messageDisposable != null) {
            disposables.remove(messageDisposable!!)
        }
        messageDisposable =
                RxBus.getInstance().observeType(Message::class.java).subscribe(object : Consumer<Any> {
                    override fun accept(o: Any?) {
                        onMessage(o as Message)
                    }

                    // The item is captured when subscribing. The handled message code re-reads the
                    // item's shareNum into the share button text.
                    private fun onMessage(msg: Message) {
                        if (item == null) {
                            return
                        }
                        when (msg.what) {
                            100007 -> {
                                shareButton.text = item.shareNum.toString()
                            }
                        }
                    }
                })
        disposables.add(messageDisposable!!)
    }

    /**
     * Starts in portrait and changes only in toggleOrientation, so the system UI helpers and back
     * handling depend on it.
     */
    private var orientation = ScreenOrientation.PORTRAIT
    fun getOrientation() : ScreenOrientation {
        return orientation
    }

    /**
     * Works only in video mode. The new orientation is stored before calling hideSystemUi or
     * showSystemUi, because each helper returns early unless the stored orientation matches its
     * mode.
     */
    fun toggleOrientation() {
        if (adapter !is MediaVideoBrowseAdapter) {
            return;
        }
        val surface = (adapter as MediaVideoBrowseAdapter).getTextureView(viewPager!!.currentItem)
        val controlView = (adapter as MediaVideoBrowseAdapter).getControlView(viewPager!!.currentItem)
        // The current page's control view must exist and use RelativeLayout params. A null control
        // view fails this cast.
        val params = controlView?.layoutParams as RelativeLayout.LayoutParams
        if (orientation == ScreenOrientation.PORTRAIT) {
            orientation = ScreenOrientation.LANDSCAPE
            viewPager?.scroll = false
            // The controls sit 10dp above the bottom in landscape, where the bottom bar is hidden,
            // and 50dp above it in portrait to clear the bar.
            params.bottomMargin = context!!.dpToPx(10f)
            bottomLayout.visibility = View.GONE
            countView?.visibility = View.GONE
            closeButton.visibility = View.VISIBLE
            hideSystemUi()
            setLandscapeOrientation()
        } else {
            orientation = ScreenOrientation.PORTRAIT
            viewPager?.scroll = true
            params.bottomMargin = context!!.dpToPx(50f)
            bottomLayout.visibility = View.VISIBLE
            countView?.visibility = View.VISIBLE
            closeButton.visibility = View.GONE
            showSystemUi()
            setPortraitOrientation()
        }
        // Asks the video surface to lay itself out again for the new screen size.
        surface?.requestLayout()
    }

    /**
     * Guarded so it acts only in landscape. IMMERSIVE_STICKY exists only from KitKat on, so older
     * releases get the same bar-hiding flags without it.
     */
    private fun hideSystemUi () {
        if (orientation == ScreenOrientation.PORTRAIT) {
            return;
        }
        val visibility: Int
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            visibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        } else {
            visibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LOW_PROFILE
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
        // Flags set on the decor view apply to the whole activity window.
        val window = activity!!.window
        val decorView = window.decorView
        decorView.systemUiVisibility = visibility
    }

    /**
     * Guarded so it acts only in portrait, where it clears every hiding flag at once.
     */
    private fun showSystemUi() {
        if (orientation == ScreenOrientation.LANDSCAPE) {
            return;
        }
        val window = activity!!.window
        val decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    /**
     * Locks the screen to portrait and removes the no-limits layout flag that landscape added.
     */
    private fun setPortraitOrientation() {
        activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        activity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }

    /**
     * Sensor landscape allows either landscape direction. FLAG_LAYOUT_NO_LIMITS lets the window
     * extend past the screen decorations while in fullscreen.
     */
    private fun setLandscapeOrientation() {
        activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        activity!!.window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }

    /**
     * Returns true when it consumed the back press by leaving landscape video. The caller should
     * then not close the screen.
     */
    fun handleBackPressed() : Boolean {
        if (adapter is MediaVideoBrowseAdapter) {
            if (orientation == ScreenOrientation.LANDSCAPE) {
                toggleOrientation()
                return true
            }
        }
        return false
    }

    /**
     * Only the current page's controls are paused. They are resumed in onResume.
     */
    override fun onPause() {
        super.onPause()
        if (adapter is MediaVideoBrowseAdapter) {
            var controlView = (adapter as MediaVideoBrowseAdapter).getControlView(viewPager!!.currentItem)
            controlView?.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (adapter is MediaVideoBrowseAdapter) {
            var controlView = (adapter as MediaVideoBrowseAdapter).getControlView(viewPager!!.currentItem)
            controlView?.play()
        }
    }

    /**
     * The player manager is released before the final playback report, and video statistics are
     * ended through the application context.
     */
    override fun onDestroy() {
        super.onDestroy()
        ExoPlayerManager.getInstance(context).release()
        if (adapter is MediaVideoBrowseAdapter) {
            (adapter as MediaVideoBrowseAdapter).reportPlayback()
            MediaStatistics.endVideoStatistics(context!!.applicationContext)
        }
    }

    /**
     * Does nothing for an empty link. A GIF keeps its format with ".gif", and every other type is
     * saved as ".jpg".
     */
    private fun saveImage(id: Long, url: String, type: MediaType) {
        if (TextUtils.isEmpty(url)) {
            return
        }
        var suffix = ".jpg"
        if (type == MediaType.GIF) {
            suffix = ".gif"
        }
        // The download runs on a background executor, and its result is posted back through
        // handler.
        TaskExecutor.executeConcurrently(object : Runnable {
            override fun run() {
                val dir = File(MediaFiles.instance.dcimDir)
                // Creates the DCIM folder the first time an image is saved.
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                // Files are named by resource id, so id 42 as a GIF becomes "<dcimDir>/42.gif".
                // Saving the same resource again reuses that path.
                var newFileName  : String = MediaFiles.instance.dcimDir + "/" + id + suffix
                var result = FileUtils.downloadFile(url, newFileName)
                val savedFile = File(newFileName)
                // On success the file is added to the MediaStore and a scan broadcast is sent. The
                // toasts run only while the fragment is still added, because getString needs an
                // attached fragment.
                handler.post(object : Runnable {
                    override fun run() {
                        if (result) {
                            MediaStore.Images.Media.insertImage(AppApplication.instance.contentResolver, savedFile!!.absolutePath, savedFile!!.name, "")
                            // 最后通知图库更新
                            AppApplication.instance.applicationContext.sendBroadcast(Intent(
                                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(savedFile)))
                            if (this@MediaBrowseFragment.isAdded) {
                                var path = getString(R.string.save_pic_success, newFileName)
                                this@MediaBrowseFragment.showLongToast(path)
                            }
                        } else if (this@MediaBrowseFragment.isAdded) {
                            this@MediaBrowseFragment.showToastRes(R.string.save_pic_fail)
                        }
                    }
                })
            }
        })
    }
}

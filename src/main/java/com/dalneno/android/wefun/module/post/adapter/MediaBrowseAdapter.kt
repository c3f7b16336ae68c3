/*
 * Pages through a list of Resource images in a ViewPager; each page holds a PhotoDraweeView, a
 * SubsamplingScaleImageView and a progress view. For LONG_PIC, the drawee shows the thumbnail and
 * the full file later goes into the subsampling view. Other types load the thumbnail, then the
 * full image, through one Fresco controller. Pages stay in viewCache from instantiateItem until
 * destroyItem, so getPhotoView and onPositionChanged can reach them to start the current GIF and
 * stop its neighbours. The first pre-draw of each page resumes the postponed enter transition;
 * currentPosition and transitionDone carry state between these callbacks.
 */
package com.dalneno.android.wefun.module.post.adapter

import android.content.Context
import android.graphics.PointF
import android.graphics.drawable.Animatable
import android.os.Build
import android.transition.Transition
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.viewpager.widget.PagerAdapter
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest
import com.dalneno.android.common.BaseActivity
import com.dalneno.android.common.util.statusbar.StatusBarUtil
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.MediaType
import com.dalneno.android.wefun.comment.Resource
import com.dalneno.android.wefun.image.CenterCropScaleType
import com.dalneno.android.wefun.image.gesture.PhotoDoubleTapListener
import com.dalneno.android.wefun.image2.ImageLoadListener
import com.dalneno.android.wefun.image2.ImageLoader
import com.dalneno.android.wefun.module.post.bus.SharedElementHelper
import com.dalneno.android.wefun.util2.SpinAnimation
import java.io.File
import me.relex.photodraweeview.OnViewTapListener
import me.relex.photodraweeview.PhotoDraweeView

class MediaBrowseAdapter(
    private val context: Context,

    private val items: ArrayList<Resource>?,

    private val initialPosition: Int,
    private val skipEnterTransition: Boolean
) : PagerAdapter(), PhotoViewProvider {

    // 按位置缓存已创建的页面View
    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * Last position passed to onPositionChanged, starting at initialPosition; the Fresco listener
     * auto-starts a GIF only when its page equals this.
     */
    private var currentPosition = initialPosition
    /**
     * Set true only in the enter transition's end callback and never reset; once it is true,
     * pre-draws of the entry page load the long image directly.
     */
    private var transitionDone = false

    /**
     * Each page object is the inflated View itself, because instantiateItem returns the view.
     */
    override fun isViewFromObject(view: View, any: Any): Boolean {
        return view == any
    }

    /**
     * A null list gives zero pages.
     */
    override fun getCount(): Int {
        return items?.size ?: 0
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(R.layout.media_browse_image_item, container, false)
        val imageView = view.findViewById<PhotoDraweeView>(R.id.media_browse_image_view)
        val bigImageView = view.findViewById<SubsamplingScaleImageView>(R.id.media_browse_bigimage_view)
        val progressView = view.findViewById<ImageView>(R.id.media_browse_image_progress_view)

        val motif = items!![position]
        // The context must be a BaseActivity or this cast throws; the activity supplies resources,
        // back navigation and the postponed transition.
        val activity = context as BaseActivity

        // The page is cached before any loading starts, so getPhotoView can find it while images
        // are still loading; destroyItem removes the entry.
        viewCache[position] = view

        when (motif.picType) {
            MediaType.LONG_PIC -> {
                // 长图先将进度提示view置为不可见并置于顶层
                makeInvisible(progressView)

                // If the drawee has no hierarchy yet, a default one is built so the center-crop
                // scale type can be applied.
                var hierarchy = imageView.hierarchy
                if (hierarchy == null) {
                    hierarchy = GenericDraweeHierarchyBuilder(activity.resources)
                        .build()
                    imageView.setHierarchy(hierarchy!!)
                }
                hierarchy!!.setActualImageScaleType(CenterCropScaleType())

                // Only the thumbnail goes into the drawee here; the full long image is loaded into
                // bigImageView from the pre-draw listener.
                ImageLoader.newBuilder()
                    .setUrl(motif.thumbLink)
                    .applyTo(imageView)

                // subsampling scale image view settings.
                bigImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP)
                // Zoom is capped at 5x and double-tap zoom animates over 200 ms; the double-tap
                // zoom factor itself is set once the file is ready.
                bigImageView.setMaxScale(5.0f)
                bigImageView.setDoubleTapZoomDuration(200)
                // A tap on either view of a long picture closes the browser through onBackPressed.
                bigImageView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        activity.onBackPressed()
                    }
                })

                // pager view settings.
                imageView.setOnViewTapListener(object : OnViewTapListener {
                    override fun onViewTap(view: View?, x: Float, y: Float) {
                        activity.onBackPressed()
                    }
                })
            }
            else -> {
                // 普通大小的图片，直接用PhotoDraweeView显示即可。
                showImage(progressView)

                // The thumbnail is the low-res request and downloadLink the final one; the old
                // controller is passed for reuse, and tap-to-retry is off.
                val controller = Fresco.newDraweeControllerBuilder()
                    .setLowResImageRequest(ImageRequest.fromUri(motif!!.thumbLink))
                    .setImageRequest(ImageRequest.fromUri(motif.downloadLink))
                    .setTapToRetryEnabled(false)
                    .setOldController(imageView.controller)
                    .setControllerListener(object : BaseControllerListener<ImageInfo>() {
                        override fun onFinalImageSet(id: String?, info: ImageInfo?, anim: Animatable?) {
                            super.onFinalImageSet(id, info, anim)

                            // Each of the three callbacks in this listener hides the spinner.
                            hideImage(progressView)

                            if (info == null) {
                                return
                            }

                            // Passes the decoded width and height to the photo view; a null info
                            // leaves the view unchanged.
                            imageView.update(info.width, info.height)

                            // Only the page equal to currentPosition is started here; a GIF that
                            // finishes on another page is not started by this listener.
                            if (motif.picType == MediaType.GIF &&
                                position == currentPosition
                            ) {
                                // 当前页的gif加载完成后手动开始播放
                                this@MediaBrowseAdapter.onPositionChanged(position)
                            }
                        }

                        override fun onFailure(id: String?, throwable: Throwable?) {
                            super.onFailure(id, throwable)
                            hideImage(progressView)
                        }

                        // A failed low-res request also hides the spinner, even though the full
                        // image may still arrive.
                        override fun onIntermediateImageFailed(id: String?, throwable: Throwable?) {
                            super.onIntermediateImageFailed(id, throwable)
                            hideImage(progressView)
                        }
                    })
                    .build()
                imageView.controller = controller


                // Normal pictures zoom up to 2.5x, and double taps are handled by
                // PhotoDoubleTapListener on the view's attacher.
                imageView.setMaximumScale(2.5f)
                imageView.setOnViewTapListener(object : OnViewTapListener {
                    override fun onViewTap(view: View?, x: Float, y: Float) {
                        activity.onBackPressed()
                    }
                })


                imageView.setOnDoubleTapListener(PhotoDoubleTapListener(imageView.attacher))
            }
        }

        // 给imageView设置转场名称
        val transitionName = SharedElementHelper.transitionKey(position, motif)
        // The name is built from position and resource by SharedElementHelper.transitionKey, so
        // the opening screen must use the same key for the shared element to animate.
        ViewCompat.setTransitionName(imageView, transitionName)

        // 在首次绘制前再加载长图
        loadWhenPreDrawn(imageView, bigImageView, progressView, motif, position, activity)

        // The page is added to the container before it is returned, as PagerAdapter expects; the
        // pre-draw listener fires once the page is laid out.
        container.addView(view)
        return view
    }

    /**
     * Dropping the cache entry stops getPhotoView from returning a page the pager has removed.
     */
    override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
        container.removeView(any as View)
        viewCache.remove(position)
    }

    /**
     * Defers work to the first pre-draw of view: it resumes the activity's postponed enter
     * transition and, for long pictures, starts the subsampling load at the moment the branches
     * below choose.
     */
    private fun loadWhenPreDrawn(
        view: View,
        bigImageView: SubsamplingScaleImageView,
        progressView: ImageView,
        motif: Resource,
        position: Int,
        activity: androidx.fragment.app.FragmentActivity
    ) {
        view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The listener removes itself first, so it runs only on the first pre-draw of this
                // view.
                view.viewTreeObserver.removeOnPreDrawListener(this)
                activity.supportStartPostponedEnterTransition()

                val callback = ImageLoadCallback(view, bigImageView, progressView)

                // Only LONG_PIC pages load here; other types already have their Fresco controller.
                if (motif.picType == MediaType.LONG_PIC) {
                    // On the entry page before the transition ends: load at once when
                    // skipEnterTransition, wait for the window enter transition on API 22+
                    // without a notch, otherwise load at once.
                    if (initialPosition == position && !transitionDone) {
                        if (skipEnterTransition) {
                            ImageLoader.subsampling(context.applicationContext)
                                .setUrl(motif.downloadLink)
                                .loadInto(bigImageView, callback)
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && !StatusBarUtil.hasNotchInScreen(context)) {
                            // 等进入转场动画结束后再加载长图
                            val window = activity.window
                            // onTransitionEnd checks and sets transitionDone, so the load runs
                            // once even if the end callback fires more than once.
                            window.enterTransition.addListener(object : Transition.TransitionListener {
                                override fun onTransitionStart(transition: Transition?) {
                                }

                                override fun onTransitionEnd(transition: Transition?) {
                                    if (!transitionDone) {
                                        transitionDone = true
                                        ImageLoader.subsampling(context.applicationContext)
                                            .setUrl(motif.downloadLink)
                                            .loadInto(bigImageView, callback)
                                    }
                                }

                                override fun onTransitionCancel(transition: Transition?) {
                                }

                                override fun onTransitionPause(transition: Transition?) {
                                }

                                override fun onTransitionResume(transition: Transition?) {
                                }
                            })
                        } else {
                            ImageLoader.subsampling(context.applicationContext)
                                .setUrl(motif.downloadLink)
                                .loadInto(bigImageView, callback)
                        }
                    } else {
                        ImageLoader.subsampling(context.applicationContext)
                            .setUrl(motif.downloadLink)
                            .loadInto(bigImageView, callback)
                    }
                }
                // Returning true lets the current frame draw.
                return true
            }
        })
    }

    /**
     * Returns the page only between its instantiateItem and destroyItem; otherwise null.
     */
    fun getCachedView(position: Int): View? {
        return viewCache[position]
    }

    /**
     * Looks up the drawee inside a cached page, so a position the pager has not created, or has
     * destroyed, gives null.
     */
    override fun getPhotoView(position: Int): PhotoDraweeView? {
        val view = getCachedView(position)
        return view?.findViewById(R.id.media_browse_image_view)
    }

    /**
     * 切换到指定位置：播放当前页的gif，停止相邻页的gif。
     */
    fun onPositionChanged(position: Int) {
        // Recorded first, so a GIF that finishes loading later on this page starts itself through
        // the Fresco listener.
        this.currentPosition = position

        // For position 3: page 3 is started and pages 2 and 4 are stopped when they are GIFs, and
        // an entry that is null is handled like a GIF. Each call goes through
        // controller?.animatable?, so a page that is not loaded or not animated is skipped.
        if (items?.get(position) == null ||
            items?.get(position)?.picType == MediaType.GIF) {
            getPhotoView(position)?.
                controller?.
                animatable?.
                start()
        }

        // The bounds checks skip the left neighbour at position 0 and the right one at the last
        // position.
        if (position - 1 >= 0 && (
                items?.get(position - 1) == null ||
                items?.get(position - 1)?.picType == MediaType.GIF)) {
            getPhotoView(position - 1)?.
                controller?.
                animatable?.
                stop()
        }
        if (position + 1 < getCount() && (
                items?.get(position + 1) == null ||
                items?.get(position + 1)?.picType == MediaType.GIF)) {
            getPhotoView(position + 1)?.
                controller?.
                animatable?.
                stop()
        }
    }

    /**
     * Stops the spin and takes the progress view out of layout.
     */
    private fun hideImage(progressView: ImageView) {
        progressView.clearAnimation()
        progressView.visibility = View.GONE
    }

    /**
     * Puts the progress view above the images and starts the shared SpinAnimation.
     */
    private fun showImage(progressView: ImageView) {
        progressView.visibility = View.VISIBLE
        progressView.bringToFront()
        progressView.startAnimation(SpinAnimation.spinAnimation)
    }

    /**
     * Keeps the progress view on top but hidden until a long-image load reports its start.
     */
    private fun makeInvisible(progressView: ImageView) {
        progressView.visibility = View.INVISIBLE
        progressView.bringToFront()
    }

    /**
     * Drives one long picture's views during the subsampling load: the spinner shows on start, the
     * view switches from thumbnail to bigImageView once the file is ready, and the spinner hides
     * on failure.
     */
    private inner class ImageLoadCallback(
        val view: View,
        val bigImageView: SubsamplingScaleImageView,
        val progressView: ImageView
    ) : ImageLoadListener {
        override fun onLoadStart() {
            showImage(progressView)
        }

        /**
         * Progress values are ignored; only the spinner shows activity.
         */
        override fun onProgress(progress: Float?) {}

        /**
         * The big view becomes visible while the thumbnail drawee and spinner stay on top, then it
         * is re-centred on source point (0, 0) at its current scale.
         */
        override fun onFileReady(file: File?) {
            bigImageView.visibility = View.VISIBLE
            view.bringToFront()
            progressView.bringToFront()

            bigImageView.setScaleAndCenter(bigImageView.getScale(),
                PointF(0f, 0f));

            // 延迟500ms后隐藏进度与缩略图，并设置双击放大倍数
            bigImageView.postDelayed(object: Runnable {
                override fun run() {
                    hideImage(progressView)

                    // INVISIBLE rather than GONE uncovers the big image without changing the page
                    // layout.
                    view.visibility = View.INVISIBLE

                    // Double tap then zooms to 2.5 times the scale at this moment; a current scale
                    // of 0.4 gives 1.0.
                    bigImageView.setDoubleTapZoomScale(bigImageView.getScale() * 2.5f)
                }
            }, 500)
        }

        /**
         * A failed load hides the spinner; the thumbnail stays visible in the drawee.
         */
        override fun onLoadFailed() {
            hideImage(progressView)
        }
    }
}

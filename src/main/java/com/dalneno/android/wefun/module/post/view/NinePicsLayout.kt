/*
 * Shows up to nine thumbnails of a post's images, GIFs and videos in a grid of child views
 * inflated from widget_nine_pics. Assigning resourceList drives everything: the setter resets
 * every slot to a visible square cell, hides the slots the count does not need, and then binds
 * each resource to its slot with its thumbnail, badges and click handler. All slot lookups go
 * through a lazily built id-to-view cache. Cell sizes come from the screen width, computed once at
 * construction, but a lone image may be resized to its own aspect ratio. The child slots exist
 * only after onFinishInflate, so the list must be assigned after inflation.
 */
package com.dalneno.android.wefun.module.post.view

import android.content.Context
import android.graphics.drawable.Animatable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.imagepipeline.image.ImageInfo
import com.dalneno.android.common.util.DisplayUtil
import com.dalneno.android.common.util.ImageUtil
import com.dalneno.android.common.util.Logger
import com.dalneno.android.wefun.util2.TimeFormatter
import com.dalneno.android.wefun.AppResources.ViewIds
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.MediaType
import com.dalneno.android.wefun.comment.Resource
import com.dalneno.android.wefun.comment.ResourceType
import com.dalneno.android.wefun.image2.ImageLoader
import com.dalneno.android.wefun.module.post.bus.SharedElementHelper

/**
 * 主要使用在帖子列表及所有的帖子资源列表下，
 * 主要来自动显示图片资源、Gif资源、视频等
 * */
open class NinePicsLayout @JvmOverloads constructor(context: Context, attr: AttributeSet? = null, defStyle: Int = 0) :
    FrameLayout(context, attr, defStyle) {

    /**
     * Maps a view id to its found child, created on first use by findCachedView; a null lookup is
     * stored as null, so it is simply looked up again next time.
     */
    private var viewCache: HashMap<Int, View?>? = null

    var resourceList: List<Resource>? = null
        set(value) {
            field = value
            // Order matters: hideUnusedThumbs resets sizes and visibility left over from the
            // previous list before bindThumbs applies the new one.
            hideUnusedThumbs()
            bindThumbs()
        }

    /**
     * Widest a single image may be: the screen width minus twice the item padding and twice the
     * item margin, set in init.
     */
    var maxImageWidth: Int = 0
    /**
     * Tallest a single image may be; also the height every portrait or square single image gets in
     * fitImageSize.
     */
    var maxImageHeight: Int = 0
    /**
     * Narrowest a portrait single image may become; equal to one grid cell's width.
     */
    var minImageWidth: Int = 0

    /** 是否可以触发点击事件 */
    var itemClickable: Boolean = true

    /** 是否允许只有一张图时自动调整ImageView的大小 */
    var autoResizeWhenOneImage: Boolean = true

    init {
        maxImageWidth = (DisplayUtil.getScreenWidth(context) - 2 * context.resources.getDimension(R.dimen.post_list_item_padding) -
            2 * context.resources.getDimension(R.dimen.post_list_item_margin)).toInt()
        // imageWidth reads maxImageWidth, so maxImageWidth must be assigned first. Example: with
        // maxImageWidth 1032 and an image padding of 6, imageWidth is (1032 - 12) / 3 = 340, so
        // maxImageHeight is 578.
        maxImageHeight = (imageWidth * 1.7f).toInt()
        minImageWidth = imageWidth
        itemClickable = true
        autoResizeWhenOneImage = true
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Attaches the nine slot views to this layout; findCachedView finds nothing before this
        // runs.
        LayoutInflater.from(context).inflate(R.layout.widget_nine_pics, this, true)
    }

    /**
     * Derived on every read from maxImageWidth, so changing maxImageWidth also changes the grid
     * cell size at the next reset.
     */
    private val imageWidth: Int
        get() {
            // 三列，两个间隙，两个边距
            return ((maxImageWidth - context.resources.getDimension(R.dimen.post_list_item_image_padding) * 2) / 3).toInt()
        }
    /**
     * Grid cells are square.
     */
    private val imageHeight: Int get() = imageWidth

    private fun bindThumbs() {
        val resList = resourceList
        val size = resList?.size

        // A null or empty list binds nothing; hideUnusedThumbs has already hidden the whole layout
        // in that case.
        if (size != null && size != 0)
            (0..8).forEachIndexed { i, position ->
                try {
                    // i and position are always equal here, because the range starts at 0.
                    val res = resourceList!![i]
                    val thumbView = getThumbView(i, size)!!
                    val params = thumbView.layoutParams
                    // The transition name is built from the index and the resource, so a
                    // shared-element transition can match this thumbnail.
                    ViewCompat.setTransitionName(thumbView.imageView, SharedElementHelper.transitionKey(i, res))

                    if (res.resType == ResourceType.VIDEO || res.resType == ResourceType.COMMENT_VIDEO)
                        thumbView.playView.visibility = View.VISIBLE
                    else
                        thumbView.playView.visibility = View.GONE

                    // Known thumb dimensions let a lone image be sized before loading; if both are
                    // 0, the load listener below sizes it from the decoded image instead; if only
                    // one is positive, the cell stays square.
                    if (size == 1 && autoResizeWhenOneImage && res.thumbWidth > 0 && res.thumbHeight > 0) {
                        fitImageSize(params, res.thumbWidth, res.thumbHeight)
                        thumbView.layoutParams = params
                    }

                    val builder = ImageLoader.newBuilder().setUrl(res.thumbLink).setProgressive(true).setDecodePreview(true)
                    if (size > 1) {
                        // With several images, each one is decoded at its cell size; a lone image
                        // is not resized, since its cell may be enlarged.
                        builder.setResize(params.width, params.height)
                    }
                    builder.setControllerListener(object : BaseControllerListener<ImageInfo>() {
                        override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, anim: Animatable?) {
                            // The listener captures the same params object and resizes only in the
                            // case where no thumb dimensions were given; a missing imageInfo
                            // leaves the cell square.
                            if (size == 1 && autoResizeWhenOneImage && res.thumbWidth == 0 && res.thumbHeight == 0) {
                                imageInfo ?: return

                                fitImageSize(params, imageInfo.width, imageInfo.height)
                                thumbView.layoutParams = params
                            }
                        }
                    })
                    builder.applyTo(thumbView.imageView)
                    thumbView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // itemClickable is read at click time, so changing it takes effect
                            // without rebinding.
                            if (itemClickable)
                                onItemClick(thumbView.imageView, position, res)
                        }
                    })

                    // 标签
                    thumbView.markView.visibility = View.VISIBLE
                    when (res.resType) {
                        ResourceType.VIDEO, ResourceType.COMMENT_VIDEO -> {
                            if (res.videoTime > 0) {
                                // videoTime is scaled by 1000 before formatting; an empty
                                // formatted time hides the badge.
                                val time = TimeFormatter.formatDuration(res.videoTime * 1000)
                                if (!TextUtils.isEmpty(time)) {
                                    val playCount = TimeFormatter.formatPlayCount(context, res.playNum)
                                    // If there is no play count, only the time is shown; otherwise
                                    // the count and the time are joined by three spaces.
                                    thumbView.markView.text = if (TextUtils.isEmpty(playCount)) time else "$playCount   $time"
                                } else {
                                    thumbView.markView.visibility = View.GONE
                                }
                            } else {
                                thumbView.markView.visibility = View.GONE
                            }
                        }
                        else -> {
                            when (res.picType) {
                                // Non-video resources get a badge only for GIF and long-picture
                                // types.
                                MediaType.GIF -> thumbView.markView.text = resources.getString(R.string.pic_type_gif)
                                MediaType.LONG_PIC -> thumbView.markView.text = resources.getString(R.string.pic_type_long)
                                else -> thumbView.markView.visibility = View.GONE
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A failure in one slot is logged and skipped, so the remaining slots still
                    // bind.
                    Logger.debug(e.message, javaClass)
                }

                // Non-local return out of bindThumbs after the last resource, so at most min(size,
                // 9) slots are bound.
                if (i == size - 1)
                    return
            }
    }

    /**
     * Hook for subclasses; the default does nothing.
     */
    open fun onItemClick(view: View, position: Int, res: Resource) {

    }

    /**
     * Maps a resource index to its slot. For a list of four, indexes 2 and 3 move to pic3 and
     * pic4, skipping pic2, which hideUnusedThumbs hides for that count. Indexes outside 0..8
     * return null.
     */
    fun getThumbView(i: Int, size: Int) = when (i) {
        0 -> findCachedView(ViewIds.widget_nine_pic0) as WidgetThumbView
        1 -> findCachedView(ViewIds.widget_nine_pic1) as WidgetThumbView
        2 -> if (size == 4)
            findCachedView(ViewIds.widget_nine_pic3) as WidgetThumbView
        else
            findCachedView(ViewIds.widget_nine_pic2) as WidgetThumbView
        3 -> if (size == 4)
            findCachedView(ViewIds.widget_nine_pic4) as WidgetThumbView
        else
            findCachedView(ViewIds.widget_nine_pic3) as WidgetThumbView
        4 -> findCachedView(ViewIds.widget_nine_pic4) as WidgetThumbView
        5 -> findCachedView(ViewIds.widget_nine_pic5) as WidgetThumbView
        6 -> findCachedView(ViewIds.widget_nine_pic6) as WidgetThumbView
        7 -> findCachedView(ViewIds.widget_nine_pic7) as WidgetThumbView
        8 -> findCachedView(ViewIds.widget_nine_pic8) as WidgetThumbView
        else -> null
    }

    /**
     * Hides and recycles slots beyond the resource count. Example: a list of 5 keeps pic0 to pic4;
     * a list of 4 keeps pic0, pic1, pic3 and pic4; a list of 9 or more hides nothing.
     */
    private fun hideUnusedThumbs() {
        resetThumbLayout()
        val size = resourceList?.size
        // On null or empty, only the layout itself is hidden; the slots keep their images.
        if (size == null || size == 0) {
            visibility = View.GONE
        } else {
            if (size < 9) {
                (findCachedView(ViewIds.widget_nine_pic8) as WidgetThumbView).visibility = View.GONE
                ImageUtil.recycleImage((findCachedView(ViewIds.widget_nine_pic8) as WidgetThumbView).imageView)
            }
            if (size < 8) {
                (findCachedView(ViewIds.widget_nine_pic7) as WidgetThumbView).visibility = View.GONE
                ImageUtil.recycleImage((findCachedView(ViewIds.widget_nine_pic7) as WidgetThumbView).imageView)
            }
            if (size < 7) {
                (findCachedView(ViewIds.widget_nine_pic6) as WidgetThumbView).visibility = View.GONE
                ImageUtil.recycleImage((findCachedView(ViewIds.widget_nine_pic6) as WidgetThumbView).imageView)
            }
            if (size < 6) {
                (findCachedView(ViewIds.widget_nine_pic5) as WidgetThumbView).visibility = View.GONE
                ImageUtil.recycleImage((findCachedView(ViewIds.widget_nine_pic5) as WidgetThumbView).imageView)
            }
            // Matches getThumbView, which places four resources in pic0, pic1, pic3 and pic4.
            if (size == 4) {
                (findCachedView(ViewIds.widget_nine_pic2) as WidgetThumbView).visibility = View.GONE
                ImageUtil.recycleImage((findCachedView(ViewIds.widget_nine_pic2) as WidgetThumbView).imageView)
            }
            // Below four, pic3 and pic4 are unused, because for these counts getThumbView maps
            // indexes only up to 2.
            if (size < 4) {
                (findCachedView(ViewIds.widget_nine_pic4) as WidgetThumbView).visibility = View.GONE
                (findCachedView(ViewIds.widget_nine_pic3) as WidgetThumbView).visibility = View.GONE
                ImageUtil.recycleImage((findCachedView(ViewIds.widget_nine_pic4) as WidgetThumbView).imageView)
                ImageUtil.recycleImage((findCachedView(ViewIds.widget_nine_pic3) as WidgetThumbView).imageView)
            }
            if (size < 3) {
                (findCachedView(ViewIds.widget_nine_pic2) as WidgetThumbView).visibility = View.GONE
                ImageUtil.recycleImage((findCachedView(ViewIds.widget_nine_pic2) as WidgetThumbView).imageView)
            }
            if (size < 2) {
                (findCachedView(ViewIds.widget_nine_pic1) as WidgetThumbView).visibility = View.GONE
                ImageUtil.recycleImage((findCachedView(ViewIds.widget_nine_pic1) as WidgetThumbView).imageView)
            }
        }
    }

    /**
     * Undoes the previous bind: fitImageSize may have enlarged pic0, and earlier calls may have
     * hidden slots or the whole layout.
     */
    private fun resetThumbLayout() {
        visibility = View.VISIBLE

        (findCachedView(ViewIds.widget_nine_pic0) as WidgetThumbView).visibility = View.VISIBLE
        (findCachedView(ViewIds.widget_nine_pic1) as WidgetThumbView).visibility = View.VISIBLE
        (findCachedView(ViewIds.widget_nine_pic2) as WidgetThumbView).visibility = View.VISIBLE
        (findCachedView(ViewIds.widget_nine_pic3) as WidgetThumbView).visibility = View.VISIBLE
        (findCachedView(ViewIds.widget_nine_pic4) as WidgetThumbView).visibility = View.VISIBLE
        (findCachedView(ViewIds.widget_nine_pic5) as WidgetThumbView).visibility = View.VISIBLE
        (findCachedView(ViewIds.widget_nine_pic6) as WidgetThumbView).visibility = View.VISIBLE
        (findCachedView(ViewIds.widget_nine_pic7) as WidgetThumbView).visibility = View.VISIBLE
        (findCachedView(ViewIds.widget_nine_pic8) as WidgetThumbView).visibility = View.VISIBLE

        (findCachedView(ViewIds.widget_nine_pic0) as WidgetThumbView).layoutParams.width = imageWidth
        (findCachedView(ViewIds.widget_nine_pic0) as WidgetThumbView).layoutParams.height = imageHeight

        (findCachedView(ViewIds.widget_nine_pic1) as WidgetThumbView).layoutParams.width = imageWidth
        (findCachedView(ViewIds.widget_nine_pic1) as WidgetThumbView).layoutParams.height = imageHeight

        (findCachedView(ViewIds.widget_nine_pic2) as WidgetThumbView).layoutParams.width = imageWidth
        (findCachedView(ViewIds.widget_nine_pic2) as WidgetThumbView).layoutParams.height = imageHeight

        (findCachedView(ViewIds.widget_nine_pic3) as WidgetThumbView).layoutParams.width = imageWidth
        (findCachedView(ViewIds.widget_nine_pic3) as WidgetThumbView).layoutParams.height = imageHeight

        (findCachedView(ViewIds.widget_nine_pic4) as WidgetThumbView).layoutParams.width = imageWidth
        (findCachedView(ViewIds.widget_nine_pic4) as WidgetThumbView).layoutParams.height = imageHeight

        (findCachedView(ViewIds.widget_nine_pic5) as WidgetThumbView).layoutParams.width = imageWidth
        (findCachedView(ViewIds.widget_nine_pic5) as WidgetThumbView).layoutParams.height = imageHeight

        (findCachedView(ViewIds.widget_nine_pic6) as WidgetThumbView).layoutParams.width = imageWidth
        (findCachedView(ViewIds.widget_nine_pic6) as WidgetThumbView).layoutParams.height = imageHeight

        (findCachedView(ViewIds.widget_nine_pic7) as WidgetThumbView).layoutParams.width = imageWidth
        (findCachedView(ViewIds.widget_nine_pic7) as WidgetThumbView).layoutParams.height = imageHeight

        (findCachedView(ViewIds.widget_nine_pic8) as WidgetThumbView).layoutParams.width = imageWidth
        (findCachedView(ViewIds.widget_nine_pic8) as WidgetThumbView).layoutParams.height = imageHeight
    }

    /**
     * Landscape images fill the width, with the height capped; portrait and square images fill the
     * height, with the width floored. Example with 1032, 578 and 340 as the limits: 800x600 gives
     * 1032 by 774, capped to 578; 300x900 gives height 578 and width 192, raised to 340.
     */
    private fun fitImageSize(params: ViewGroup.LayoutParams, width: Int, height: Int) {
        if (width > height) {
            params.width = maxImageWidth
            // Multiplying before dividing keeps the integer ratio precise.
            params.height = maxImageWidth * height / width
            if (params.height > maxImageHeight)
                params.height = maxImageHeight
        } else {
            params.height = maxImageHeight
            params.width = maxImageHeight * width / height
            if (params.width < minImageWidth) {
                params.width = minImageWidth
            }
        }
    }

    /**
     * Public so that subclasses and callers can use the same cache; ids that are not found give
     * null.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null)
            viewCache = HashMap()
        val cache = viewCache
        var setChild = cache!![id]
        if (setChild == null) {
            setChild = findViewById(id)
            viewCache!![id] = setChild
        }
        return setChild
    }
}

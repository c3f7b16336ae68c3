/*
 * Shows the images or videos of one item full screen through a MediaBrowseFragment and animates
 * between the tapped thumbnail and the full-size view. The item comes from the "key_media" extra
 * and the starting page from "key_res_index". Items of type child comment skip both the
 * empty-resource check and all shared-element setup. The enter callback maps whichever page the
 * pager shows at that moment, and finishWithResult reports that same page index back, so the
 * caller can return to the matching view.
 */
package com.dalneno.android.wefun.module.post.activity

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.transition.Fade
import android.view.View
import androidx.core.app.SharedElementCallback
import com.facebook.drawee.drawable.ScalingUtils
import com.dalneno.android.common.BaseActivity
import com.dalneno.android.common.util.statusbar.StatusBarUtil
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.CommentItem
import com.dalneno.android.wefun.comment.MediaType
import com.dalneno.android.wefun.comment.Resource
import com.dalneno.android.wefun.comment.TargetType
import com.dalneno.android.wefun.image.CenterCropScaleType
import com.dalneno.android.wefun.module.post.adapter.PhotoViewProvider
import com.dalneno.android.wefun.module.post.adapter.VideoPagerAdapter
import com.dalneno.android.wefun.module.post.browse.MediaBrowseFragment
import com.dalneno.android.wefun.module.post.bus.SharedElementHelper

/**
 * Description :帖子详情的图保视频的浏览页面
 */
class MediaBrowseActivity : BaseActivity() {
    /**
     * Throws when the "key_media" extra is missing or is not a CommentItem, because the lookup
     * result is cast to a non-null CommentItem.
     */
    private val media: CommentItem by lazy { intent.getParcelableExtra<Parcelable>("key_media") as CommentItem }
    private val resList: ArrayList<Resource>? by lazy { media.resources }
    /**
     * Defaults to 0 when absent; it indexes resList without a bounds check, so a value past the
     * end throws.
     */
    private val initialIndex by lazy { intent.getIntExtra("key_res_index", 0) }

    /**
     * After recreation this is replaced by the restored fragment, so the back handling and the
     * callback read the pager that is actually on screen.
     */
    private var browseFragment = MediaBrowseFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common)
        // There is nothing to browse, so the activity finishes before any fragment is added; a
        // child comment without resources still goes on.
        if (media.itemType != TargetType.CHILD_COMMENT) {
            if (resList == null || resList!!.size == 0) {
                finish()
                return
            }
        }
        val restored = supportFragmentManager.findFragmentByTag("media_browse") as? MediaBrowseFragment
        if (restored != null) {
            browseFragment = restored
        } else {
            val transaction = supportFragmentManager.beginTransaction()
            browseFragment.arguments = intent.extras
            transaction.add(R.id.common_fragment_container, browseFragment, "media_browse")
            transaction.commit()
        }
        if (media.itemType != TargetType.CHILD_COMMENT) {
            // Holds the enter transition until a later call starts it, so the pager's views can
            // exist before the animation captures them.
            supportPostponeEnterTransition()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // The thumbnail side uses center crop. The full view uses fit center, or
                // CenterCropScaleType when the starting resource is a long picture, for example
                // initialIndex 2 whose picType is LONG_PIC.
                SharedElementHelper.setSharedElementTransitions(
                    this,
                    ScalingUtils.ScaleType.CENTER_CROP,
                    if (resList!![initialIndex].picType == MediaType.LONG_PIC) CenterCropScaleType() else ScalingUtils.ScaleType.FIT_CENTER
                )
                window.apply {
                    enterTransition = Fade()
                    exitTransition = Fade()
                }
                setEnterSharedElementCallback(object : SharedElementCallback() {
                    override fun onMapSharedElements(
                        names: MutableList<String>?,
                        sharedElements: MutableMap<String, View>?
                    ) {
                        // Drops whatever the framework matched by name and maps only the current
                        // page's key to its photo view. The enter callback is consulted on return
                        // as well, so after paging from 0 to 3 the return animates page 3. Throws
                        // if the pager, its adapter or that photo view is null.
                        sharedElements!!.clear()
                        val initialPosition = browseFragment.getViewPager()!!.currentItem
                        sharedElements[SharedElementHelper.transitionKey(
                            initialPosition,
                            resList!![initialPosition]
                        )] =
                            (browseFragment.getViewPager()!!.adapter as PhotoViewProvider).getPhotoView(initialPosition)!!
                    }
                })
            }
        }
    }

    override fun onBackPressed() {
        // The fragment gets the first chance to consume the back press.
        if (browseFragment.handleBackPressed()) return
        // Each of these cases finishes plainly, without the result or scale setup: no adapter, a
        // pre-5.1 device or a child comment, a notched screen, a video pager on any page other
        // than 0, or a page index above 8.
        if (browseFragment.getViewPager()?.adapter == null) {
            finish()
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 || media.itemType == TargetType.CHILD_COMMENT) {
            finish()
        } else if (StatusBarUtil.hasNotchInScreen(applicationContext)) {
            finish()
        } else {
            val currentPage = browseFragment.getViewPager()!!.currentItem
            if (browseFragment.getViewPager()!!.adapter is VideoPagerAdapter && currentPage != 0) {
                finish()
            } else if (currentPage > 8) {
                finish()
            } else {
                // Example: page 3 zoomed to 2.0 animates back to 1.0, and finishWithResult runs 80
                // ms later; at scale 1.0 it runs at once.
                val currentPhotoView =
                    (browseFragment.getViewPager()!!.adapter as PhotoViewProvider).getPhotoView(currentPage)
                // Made visible before the return transition uses it as the shared element.
                currentPhotoView?.visibility = View.VISIBLE
                if (currentPhotoView != null && currentPhotoView.scale != 1.0f) {
                    //如果图片放大了,先恢复到1.0倍，然后关闭界面
                    currentPhotoView.setScale(1.0f, true)
                    currentPhotoView.postDelayed({
                        finishWithResult()
                    }, 80)
                } else {
                    finishWithResult()
                }
            }
        }
    }

    /**
     * Puts the current page into the result as "key_res_index" with RESULT_OK. It then sets the
     * scale types from that page's picType before the base implementation runs, so a long picture
     * reached by paging still returns with CenterCropScaleType.
     */
    override fun finishWithResult() {
        val currentPostion = browseFragment.getViewPager()!!.currentItem

        val data = Intent()
        data.putExtra("key_res_index", currentPostion)
        setResult(Activity.RESULT_OK, data)

        SharedElementHelper.setSharedElementTransitions(
            this,
            ScalingUtils.ScaleType.CENTER_CROP,
            if (resList!![currentPostion].picType == MediaType.LONG_PIC) CenterCropScaleType() else ScalingUtils.ScaleType.FIT_CENTER
        )

        super.finishWithResult()
    }
}

/*
 * Nine-grid of a comment's media thumbnails that opens MediaBrowseActivity at the tapped item.
 * Setting comment refills the grid. A tap passes the whole comment and the item index to the
 * browser and picks a transition by platform level. It also sends this view on RxBus before the
 * activity starts.
 */
package com.dalneno.android.wefun.module.post.view

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import androidx.core.app.ActivityCompat
import com.dalneno.android.common.message.RxBus
import com.dalneno.android.common.util.ImageUtil
import com.dalneno.android.common.util.statusbar.StatusBarUtil
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.Comment
import com.dalneno.android.wefun.comment.Resource
import com.dalneno.android.wefun.module.post.activity.MediaBrowseActivity
import com.dalneno.android.wefun.module.post.bus.SharedElementHelper

class CommentThumbnailsView @JvmOverloads constructor(context: Context,
                                                      set: AttributeSet? = null,
                                                      defStyleAttr: Int = 0)
    : NinePicsLayout(context, set, defStyleAttr) {

    var comment: Comment? = null
        set(value) {
            field = value
            // Each assignment rebuilds the grid from the comment's resources; a null comment passes null.
            resourceList = field?.resources
        }

    override fun onItemClick(iv: View, index: Int, res: Resource) {
        // A tap that ImageUtil reports as a double click is ignored.
        if (ImageUtil.isDoubleClick()) {
            return
        }
        val intent = Intent()
        intent.putExtra("key_media", comment)
        intent.putExtra("key_res_index", index)
        intent.setClass(context, MediaBrowseActivity::class.java)
        var optionsBundle: Bundle? = null
        // API 22 and up without a screen notch gets a shared-element transition on the tapped
        // view, keyed by index and resource. API 16 and up otherwise gets a fade, and below 16 the
        // bundle stays null. Both branches need an Activity context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && !StatusBarUtil.hasNotchInScreen(context)) {
            optionsBundle = ActivityOptions.makeSceneTransitionAnimation(context as Activity, iv,
                    SharedElementHelper.transitionKey(index, res)).toBundle()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            optionsBundle = ActivityOptions.makeCustomAnimation(
                    context as Activity, R.anim.abc_fade_in, R.anim.abc_fade_out).toBundle()
        }
        // Sent before starting, so subscribers get the clicked view first.
        RxBus.getInstance().send(this)
        ActivityCompat.startActivity(context, intent, optionsBundle)
    }
}

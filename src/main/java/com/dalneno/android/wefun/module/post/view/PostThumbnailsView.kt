/*
 * A NinePicsLayout grid of one Post's media. Setting post feeds its resources to the grid. A tap
 * on a tile opens MediaBrowseActivity at that tile's index, with a transition that depends on the
 * device.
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
import com.dalneno.android.wefun.comment.Post
import com.dalneno.android.wefun.comment.Resource
import com.dalneno.android.wefun.module.post.activity.MediaBrowseActivity
import com.dalneno.android.wefun.module.post.bus.SharedElementHelper

class PostThumbnailsView : NinePicsLayout {

    /**
     * Setting null also clears resourceList.
     */
    var post: Post? = null
        set(value) {
            field = value
            resourceList = field?.resources
        }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    /**
     * From API 22 on, and with no notch, the tapped view is shared under a key built from index
     * and resource; from API 16 on it fades; otherwise there is no animation. Both animated cases
     * need the context to be an Activity.
     */
    override fun onItemClick(view: View, index: Int, resource: Resource) {
        if (ImageUtil.isDoubleClick()) {
            return
        }

        val bundle: Bundle?
        val intent = Intent()

        intent.putExtra("key_media", post)
        intent.putExtra("key_res_index", index)
        intent.setClass(context, MediaBrowseActivity::class.java)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && !StatusBarUtil.hasNotchInScreen(context)) {
            bundle = ActivityOptions.makeSceneTransitionAnimation(context as Activity, view, SharedElementHelper.transitionKey(index, resource)).toBundle()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            bundle = ActivityOptions.makeCustomAnimation(context as Activity, R.anim.fade_in, R.anim.fade_out).toBundle()
        } else {
            bundle = null
        }

        // Subscribers get this view on the bus before the activity starts.
        RxBus.getInstance().send(this)

        ActivityCompat.startActivity(context, intent, bundle)
    }
}

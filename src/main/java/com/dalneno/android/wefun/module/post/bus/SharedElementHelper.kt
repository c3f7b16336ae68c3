/*
 * Sets up Fresco Drawee shared-element transitions for post images and remaps the return
 * transition onto the thumbnail that matches the returned index. setUpSharedElements subscribes to
 * RxBus for the latest NinePicsLayout and installs an exit callback; storeReenterData must receive
 * the returning Intent before that callback maps elements, so onMapSharedElements can read
 * key_res_index and point the transition at that thumbnail. The stored bundle is used once and
 * then cleared. transitionKey builds names from index, resource id and link so both screens can
 * derive the same name.
 */
package com.dalneno.android.wefun.module.post.bus

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.app.SharedElementCallback
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.DraweeTransition
import com.dalneno.android.common.BaseActivity
import com.dalneno.android.common.message.RxBus
import com.dalneno.android.wefun.comment.Resource
import com.dalneno.android.wefun.module.post.view.NinePicsLayout

class SharedElementHelper {

    private var reenterBundle: Bundle? = null
    private var postView: NinePicsLayout? = null

    companion object SharedElementUtils {
        fun setSharedElementTransitions(
                activity: BaseActivity,
                fromScaleType: ScalingUtils.ScaleType,
                toScaleType: ScalingUtils.ScaleType) {

            // Only API 22 and above get these transitions; older versions keep the window
            // defaults.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                activity.window.sharedElementEnterTransition =
                        DraweeTransition.createTransitionSet(fromScaleType, toScaleType)
                // The return set swaps the scale types, so an image that grew from CENTER_CROP to
                // FIT_CENTER shrinks back the same way.
                activity.window.sharedElementReturnTransition =
                        DraweeTransition.createTransitionSet(toScaleType, fromScaleType)
            }
        }

        @JvmStatic
        fun transitionKey(index: Int, res: Resource): String {
            // For index 2, resId 7 and link "a" the key is "2|7|a"; the index keeps two entries
            // for the same resource distinct.
            return "$index|${res.resId}|${res.downloadLink}"
        }
    }

    fun setUpSharedElements(activity: BaseActivity) {
        // postView holds the most recent NinePicsLayout posted on the bus and stays null until one
        // arrives; the subscription is kept in activity.disposables.
        activity.disposables.add(RxBus.getInstance()
                .observeType(NinePicsLayout::class.java)
                .subscribe({ v ->
                    postView = v
                }))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val centerCrop = ScalingUtils.ScaleType.CENTER_CROP
            val fitCenter = ScalingUtils.ScaleType.FIT_CENTER
            SharedElementUtils.setSharedElementTransitions(activity, centerCrop, fitCenter)
            activity.setExitSharedElementCallback(object : SharedElementCallback() {
                // Maps the thumbnail at the returned index so the return transition lands on it
                override fun onMapSharedElements(names: MutableList<String>?, sharedElements: MutableMap<String, View>?) {
                    try {
                        // With no stored return data, the default mapping is left as it is.
                        if (reenterBundle == null) return
                        val bundle = reenterBundle!!
                        val index = bundle.getInt("key_res_index")
                        // The default mapping is cleared so that only the chosen thumbnail is
                        // shared; with no resources the maps stay empty.
                        sharedElements!!.clear()
                        names!!.clear()
                        val resources = postView?.resourceList
                        val count = resources?.size ?: 0
                        if (count == 0) return
                        val thumb = postView!!.getThumbView(index, count)
                        val view = thumb?.imageView
                        if (view != null) {
                            // The key must match the name the other screen gives the image at this
                            // index, or the transition has no target.
                            val key = SharedElementUtils.transitionKey(index, resources!![index])
                            sharedElements[key] = view
                        }
                    } finally {
                        // Clearing in finally means a stale index can't be reused by a later exit,
                        // even when an early return or exception occurs.
                        reenterBundle = null
                    }
                }

                override fun onSharedElementEnd(names: MutableList<String>?, sharedElements: MutableList<View>?,
                               sharedElementSnapshots: MutableList<View>?) {
                    super.onSharedElementEnd(names, sharedElements, sharedElementSnapshots)
                    // Each shared view is made visible once the transition ends.
                    for (view in sharedElements!!) {
                        view.visibility = View.VISIBLE
                    }
                }
            })
        }
    }

    fun storeReenterData(data: Intent) {
        reenterBundle = Bundle(data.extras)
    }
}

/*
 * Hosts a two-button media toolbar: after inflation, the image and video buttons each ask an
 * optional listener first and, unless it claims the click, open MaterialPickActivity for a result
 * with request code 100. The companion's launchPicker is the single launch path, mapping type 1 to
 * a plain pick and type 2 to a pick carrying extra_pick = 2. Child lookups go through
 * getCachedView, which memoizes findViewById.
 */
package com.dalneno.android.wefun.module.upload.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.dalneno.android.wefun.AppResources
import com.dalneno.android.wefun.module.upload.MaterialPickActivity
import org.jetbrains.anko.startActivityForResult

class PublishToolbarView(
    val ctx: Context,
    attributes: AttributeSet
) : LinearLayout(ctx, attributes) {

    interface ToolbarClickListener {
        /**
         * Returns true if the click was handled and the picker should not be opened.
         */
        fun onInterceptClick(type: Int): Boolean

        companion object
    }

    companion object launcher {
        /**
         * Any type other than 1 or 2 starts nothing; the pick result comes back to the activity's
         * onActivityResult under request code 100.
         */
        fun launchPicker(activity: Activity, pickerType: Int) {
            when (pickerType) {
                1 -> {
                    activity.startActivityForResult<MaterialPickActivity>(100)
                }
                2 -> {
                    activity.startActivityForResult<MaterialPickActivity>(100, "extra_pick" to 2)
                }
                else -> {
                }
            }
        }
    }

    private var viewCache: HashMap<Int, View?>? = null

    var toolbarClickListener: ToolbarClickListener? = null

    /**
     * Both ids must resolve to ImageViews in the inflated layout, or the cast throws; the clicked
     * view's context must be an Activity for launchPicker.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        (getCachedView(AppResources.ViewIds.iv_img) as ImageView).setOnClickListener {
            if (toolbarClickListener != null && toolbarClickListener!!.onInterceptClick(1)) {
                return@setOnClickListener
            }
            launchPicker(it.context as Activity, 1)
        }
        (getCachedView(AppResources.ViewIds.iv_video) as ImageView).setOnClickListener {
            if (toolbarClickListener != null && toolbarClickListener!!.onInterceptClick(2)) {
                return@setOnClickListener
            }
            launchPicker(it.context as Activity, 2)
        }
    }

    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.INVISIBLE
    }

    /**
     * A null lookup is stored too, but a null entry reads as a miss, so the next call searches
     * again.
     */
    fun getCachedView(resId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![resId]
        if (view == null) {
            view = findViewById(resId)
            viewCache!![resId] = view
        }
        return view
    }
}

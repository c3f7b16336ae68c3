/*
 * Builds a vertical list of album bucket rows in code. addBucketItem inflates one row, fills in
 * its cover, name and count, and appends it with new layout params. It then returns the row so the
 * caller can attach click handling. The list itself keeps no bucket data beyond the child views.
 */
package com.dalneno.android.wefun.module.upload.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.dalneno.android.common.util.Logger
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.image2.ImageLoader
import com.dalneno.android.wefun.util2.dpToPx

class BucketNameListView : LinearLayout {
    constructor(context: Context?) : super(context) {
        initOrientation()
    }

    constructor(context: Context?, attributeSet: AttributeSet?) : super(context, attributeSet) {
        initOrientation()
    }

    constructor(
        context: Context?,
        attributeSet: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attributeSet, defStyleAttr) {
        initOrientation()
    }

    /**
     * Each constructor calls this, so rows stack vertically even if the XML sets another
     * orientation.
     */
    private fun initOrientation() {
        orientation = VERTICAL
    }

    private fun createItemParams(): LinearLayout.LayoutParams {
        val params = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            resources.getDimensionPixelSize(R.dimen.upload_bucket_item_height)
        )
        // A 2dp gap is added above every row, including the first.
        params.topMargin = context.dpToPx(2f)
        return params
    }

    fun addBucketItem(bucketName: String, counts: Int, cover: String): View {
        val item = View.inflate(context, R.layout.view_bucket_item, null)
        val ivCover = item.findViewById<SimpleDraweeView>(R.id.iv_bucket_cover)
        val tvBucketName = item.findViewById<TextView>(R.id.tv_bucket_name)
        val tvPicCounts = item.findViewById<TextView>(R.id.tv_pic_counts)
        // The cover request is resized to an 85dp square, for example 255px at density 3.
        val size = context.dpToPx(85f)
        ImageLoader.newBuilder().setUrl(cover).setResize(size, size).applyTo(ivCover)

        tvBucketName.text = bucketName
        // The count is shown as a bare number with no unit.
        tvPicCounts.text = "$counts"
        addView(
            item,
            createItemParams(),
        )
        Logger.debug("addItem", tag = "dev")
        // The returned row has no click listener yet; the caller adds one.
        return item
    }
}

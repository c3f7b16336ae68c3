/*
 * Shows a scrollable menu of album buckets inside an inflated layout. The inner BucketNameListView
 * is looked up once inflation finishes, so showBuckets must not run before onFinishInflate.
 * showBuckets rebuilds one row per bucket and makes the menu visible, and a row click closes the
 * menu again and reports the chosen name.
 */
package com.dalneno.android.wefun.module.upload.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ScrollView
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.upload.BucketInfo
import com.dalneno.android.wefun.util2.hide
import com.dalneno.android.wefun.util2.show

class AlbumBucketMenuView(ctx: Context, attributeSet: AttributeSet) :
    ScrollView(ctx, attributeSet) {
    private lateinit var bucketListView: BucketNameListView
    override fun onFinishInflate() {
        super.onFinishInflate()
        // This lateinit field is set only here, so the layout must contain a child with this id.
        bucketListView = findViewById(R.id.ll_bucket_list)
    }

    fun showBuckets(
        bucketData: ArrayList<BucketInfo>,
        onBuckNameClick: (bucketName: String) -> Unit
    ) {
        // While the menu is visible, a repeated call returns without rebuilding, so the rows keep
        // their old data and listeners.
        if (isBucketListShown()) {
            return
        }
        // Old rows are cleared first so that reopening the menu does not append duplicates.
        bucketListView.removeAllViews()
        for (it in bucketData) {
            val item = bucketListView.addBucketItem(it.buckName, it.counts, it.cover)
            // A click empties the caller's list, hides the menu and passes the bucket name to the
            // callback.
            item.setOnClickListener { _ ->
                bucketData.clear()
                hideBuckets()
                onBuckNameClick(it.buckName)
            }
        }
        show()
    }

    fun isBucketListShown(): Boolean {
        return visibility == View.VISIBLE
    }

    fun hideBuckets() {
        hide()
    }
}

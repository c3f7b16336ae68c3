/*
 * Lays out media thumbnails in a 3x3 grid, optionally followed by an add tile that opens the
 * material picker. setPreviewData copies the items into previewList, may append the add marker,
 * and binds each item to a view taken from viewCache by index. After that, each child's tag holds
 * the MediaItem it shows. Deleting a tile also removes the item from MaterialRepository and may
 * turn the freed view into the add tile. previewData and hasVideo read their results back from
 * those tags. Measure and layout both derive the square tile size from the width.
 */
package com.dalneno.android.wefun.module.upload.view

import android.app.Activity
import org.jetbrains.anko.internals.AnkoInternals
import com.dalneno.android.wefun.util2.getScreenWidth
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.facebook.drawee.view.SimpleDraweeView
import com.dalneno.android.common.util.MediaFiles
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.image2.ImageLoader
import com.dalneno.android.wefun.module.upload.MaterialPickActivity
import com.dalneno.android.wefun.module.upload.MaterialRepository
import com.dalneno.android.wefun.module.upload.MediaItem
import com.dalneno.android.wefun.util2.dpToPx

class NineGridPreviewView(ctx: Context, attrs: AttributeSet) : ViewGroup(ctx, attrs) {
    private val rows = 3
    private val columns = 3
    /**
     * This is the gap between tiles, both across and down.
     */
    private val spacing by lazy {
        context.dpToPx(8f)
    }
    private val size: Int
        get() {
            // Before the first layout the width is 0, so the screen width is used instead. For
            // example, width 1080, no padding and spacing 24 give (1080 − 48) / 3 = 344px per
            // tile.
            val w = if (width > 0) width else context.getScreenWidth()
            return (w - paddingLeft - paddingRight - spacing * (columns - 1)) / columns
        }

    // 末尾的添加按钮占位
    private val addMarker = MediaItem()
    /**
     * Holds the items from the last setPreviewData, and previewData reuses the same list for its
     * output.
     */
    private val previewList = arrayListOf<MediaItem>()
    /**
     * Item views are kept by grid index and reused across setPreviewData calls, so tiles are not
     * inflated each time.
     */
    private val viewCache = ArrayList<View>(rows * columns)
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (childCount == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            // The height fits only the rows in use. With 4 children, rowOf(3) + 1 = 2 rows, so the
            // height is the padding plus 2 × size plus one spacing. The width is taken from the
            // spec as given.
            val rows = rowOf(childCount - 1) + 1
            val height = paddingTop + paddingBottom + size * rows + spacing * (rows - 1)
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val childs = childCount - 1

        if (childs >= 0) {
            // At most nine slots are placed, and the loop stops after the last child; children
            // beyond nine are never laid out.
            for (i in 0 until this.rows * this.columns) {
                val row = rowOf(i)
                val column = columnOf(i)
                val child = getChildAt(i)
                //计算左颗顶点
                val x = paddingLeft + column * (spacing + size)
                val y = paddingTop + row * (spacing + size)
                // Each child is measured to exactly size × size here, because onMeasure does not
                // measure children.
                child.measure(
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
                )
                child.layout(x, y, x + size, y + size)
                if (i == childs) {
                    break
                }
            }
        }
    }

    fun setPreviewData(list: ArrayList<MediaItem>?) {
        // Null or empty input leaves the current tiles unchanged.
        if (list != null && list.size > 0) {
            previewList.clear()
            previewList.addAll(list)
            // The marker is appended only if it is missing, there is room and the first item is
            // not a video, so a selection that starts with a video never offers an add tile.
            val containsMarker = previewList.contains(addMarker)
            if (!containsMarker && previewList.size < rows * columns) {
                if (!previewList[0].isVideoPath())
                    previewList.add(addMarker)
            }
            // Views are detached before rebinding because bindItem appends each one with addView.
            removeAllViews()
            previewList.forEachIndexed { index, item ->
                bindItem(index, item, null)
            }
        }
    }

    private fun bindItem(index: Int, item: MediaItem, view: View?) {
        // The thumbnail prefers coverPath and falls back to path when coverPath is blank.
        val ivPath = if (item.coverPath.isNotBlank()) {
            item.coverPath
        } else {
            item.path
        }
        val v = view ?: obtainItemView(index, ivPath)
        val ivDelete = v.findViewById<ImageView>(R.id.iv_delete)
        val ivPreview = v.findViewById<SimpleDraweeView>(R.id.iv_preview)
        val ivAdd = v.findViewById<View>(R.id.iv_add_more)
        val tvFormatLabel = v.findViewById<View>(R.id.tv_format_label)
        // This tag replaces the path string set by obtainItemView, since the other methods read a
        // MediaItem from it.
        v.tag = item


        // Views are always appended at the end, so the index only chooses the cached view, not the
        // grid position.
        addView(v)
        if (item !== addMarker) {
            ivDelete.visibility = View.VISIBLE
            ivAdd.visibility = View.GONE
            // The listener is cleared because a reused view may earlier have been the add tile.
            ivPreview.setOnClickListener(null)
            ivDelete.setOnClickListener {
                removeItem(v)
            }
            ImageLoader.newBuilder().setUrl(ivPath).setResize(size, size)
                .setProgressive(true).applyTo(ivPreview)
        } else {
            ivDelete.visibility = View.INVISIBLE
            ivAdd.visibility = View.VISIBLE
            ImageLoader.newBuilder().setResource(R.drawable.transparent).setResize(size, size)
                .setProgressive(true)
                .applyTo(ivPreview)
            ivPreview.setOnClickListener {
                // The context must be an Activity, and the picker result returns to that Activity
                // with request code 100.
                AnkoInternals.internalStartActivityForResult(
                    context as Activity,
                    MaterialPickActivity::class.java,
                    100,
                    arrayOf()
                )
            }
        }

        tvFormatLabel.visibility =
            if (item.isSupportedFormat()) View.VISIBLE else View.GONE

        val ivVideoTag = v.findViewById<View>(R.id.iv_video_tag)
        ivVideoTag.visibility = if (item.isVideoPath()) View.VISIBLE else View.GONE
    }

    private fun rowOf(index: Int): Int {
        return index / columns
    }

    private fun columnOf(index: Int): Int {
        return index % columns
    }

        /**
     * 移除条目
     */

    private fun removeItem(view: View) {
        // This must be read before removal, because it tells whether the grid was full with no add
        // tile.
        val lastNotAddMarker = !isLastAddMarker()
        removeView(view)
        val item = view.tag as MediaItem
        MaterialRepository.instance.removeMaterial(item)
        // If the grid had no add tile, the freed view is rebound as the add tile at the end, so
        // nine items minus one become eight plus the add tile. Otherwise, if only the add tile is
        // left, the grid is emptied.
        if (lastNotAddMarker && childCount > 0) {
            bindItem(childCount, addMarker, view)
        } else if (childCount == 1) {
            //删除后仍有添加按钮,移除
            removeAllViews()
        }

    }

    private fun obtainItemView(index: Int, s: String): View {
        // A view is inflated only when the index is past the cache, and later calls with that
        // index return the same view.
        if (index >= viewCache.size) {
            val nv = View.inflate(context, R.layout.view_publish_preview_item, null)
            nv.tag = s
            viewCache.add(nv)
        }

        return viewCache[index]
    }


    /**
     * 是否为添加按钮
     */
    private fun isLastAddMarker(): Boolean {
        // This is only called while at least one child exists.
        return getChildAt(maxOf(0, childCount - 1)).tag == addMarker
    }

    /**
     * 预览条目数(不含添加按钮)
     */
    private val previewCounts: Int
        get() {
            return if (childCount == 0) {
                0
            } else if (getChildAt(childCount - 1).tag == addMarker) {
                childCount - 1
            } else {
                childCount
            }
        }

    val previewData: ArrayList<MediaItem>
        get() {
            // The lock is the class object, so it is shared by all instances.
            synchronized(NineGridPreviewView::class.java) {
                // The list is rebuilt from the children's tags in display order, skipping the add
                // tile and untagged views.
                previewList.clear()
                for (i in 0 until childCount) {
                    val v = getChildAt(i)
                    val tag = v.tag
                    if (tag != addMarker && tag != null) {
                        previewList.add(tag as MediaItem)
                    }
                }
            }
            // This returns the internal list itself, so later setPreviewData or previewData calls
            // change what the caller holds.
            return previewList
        }

    /**
     * 是否包含视频素材
     */
    fun hasVideo(): Boolean {
        for (i in 0 until childCount) {
            val v = getChildAt(i)
            val tag = v.tag
            if (tag != addMarker && tag != null) {
                val item = tag as MediaItem
                // An item counts as video if its path ends with the mp4 suffix or its isVideo flag
                // is set.
                if (item.path.endsWith(MediaFiles.instance.mp4Suffix) || item.isVideo) {
                    return true
                }
            }
        }

        return false
    }

    fun clearPreview() {
        previewList.clear()
        removeAllViews()
        // Dropping the cache makes the next bind inflate fresh views.
        viewCache.clear()
    }
}

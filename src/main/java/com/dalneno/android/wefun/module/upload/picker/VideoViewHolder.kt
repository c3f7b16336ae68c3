/*
 * Draws one square cell of the video grid, a third of the screen width tall. It shows either a
 * centered camera icon for the entry with mediaId -1, or the cropped thumbnail and formatted
 * duration. The overlay's selected state mirrors whether MaterialRepository holds the item's path,
 * and a selected overlay is recorded in the adapter's selectedView. On a tap, the listener
 * unselects that recorded view first and then calls the callback with the item and this cell's
 * overlay.
 */
package com.dalneno.android.wefun.module.upload.picker

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.dalneno.android.wefun.util2.TimeFormatter
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.image2.ImageLoader
import com.dalneno.android.wefun.module.upload.MaterialRepository
import com.dalneno.android.wefun.module.upload.MediaItem
import com.dalneno.android.wefun.util2.getScreenWidth

/**
 * VideoViewHolder
 *
 * @param clickListener 点击监听
 */
class VideoViewHolder(private val parent: ViewGroup, val adapter: VideoAdapter, private val clickListener: (MediaItem, View) -> Unit) : RecyclerView.ViewHolder(View.inflate(parent.context, R.layout.view_video_pick_item, null)) {
    private val screenWidth = parent.context.getScreenWidth()
    /**
     * Same cell size as the album grid, for example 1080 / 3 = 360 pixels, used for both the
     * height and the thumbnail size.
     */
    private val itemSize = screenWidth / 3

    init {
        var params: ViewGroup.LayoutParams? = itemView.layoutParams
        if (params == null) {
            params = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemSize)
        } else {
            params.width = AbsListView.LayoutParams.MATCH_PARENT
            params.height = itemSize
        }
        itemView.layoutParams = params
    }

    @SuppressLint("CheckResult")
    fun bind(materialInfo: MediaItem) {
        val thumb = itemView.findViewById<SimpleDraweeView>(R.id.iv_thumb)
        val maskOverlay = itemView.findViewById<View>(R.id.rl_mask_overlay)
        val durationV = itemView.findViewById<TextView>(R.id.tv_duration)
        maskOverlay.setOnClickListener(VideoClickListener(materialInfo, maskOverlay, this))
        if (materialInfo.mediaId == -1) { //占位符
            ImageLoader.newBuilder().setResource(R.drawable.ic_video_pick_camera).applyTo(thumb)
            thumb.hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER)
            // INVISIBLE rather than GONE keeps the label's space in the layout.
            durationV.visibility = View.INVISIBLE
        } else {
            materialInfo.loadThumbnail(thumb, itemSize, itemSize)
            thumb.hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
            durationV.visibility = View.VISIBLE
            durationV.text = TimeFormatter.formatDuration(materialInfo.duration)
            // Set on every bind, true or false, so a recycled overlay never shows an old
            // selection.
            maskOverlay.isSelected = MaterialRepository.instance.containsPath(materialInfo.path)
            if (maskOverlay.isSelected) {
                adapter.selectedView = maskOverlay
            }
        }
    }

    private class VideoClickListener(private val material: MediaItem, private val overlay: View, private val holder: VideoViewHolder) : View.OnClickListener {
        override fun onClick(view: View) {
            // Unselects the cell recorded at bind time before passing the tap on; the callback
            // gets this cell's overlay, not the tapped view.
            holder.adapter.selectedView?.isSelected = false
            holder.clickListener(material, overlay)
        }
    }
}

/*
 * Draws one square cell of the album grid, sized to a third of the screen width. bind shows a
 * centered camera icon for the entry whose mediaId is -1; for any other entry it shows the cropped
 * thumbnail, plus the mask color and check icon when MaterialRepository already holds the item's
 * path. Taps on the mask overlay go to the handler the adapter passed in.
 */
package com.dalneno.android.wefun.module.upload.picker

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.image2.ImageLoader
import com.dalneno.android.wefun.module.upload.MaterialRepository
import com.dalneno.android.wefun.module.upload.MediaItem
import com.dalneno.android.wefun.util2.getScreenWidth

/**
 * AlbumViewHolder
 *
 * 相册条目样式
 */
class AlbumViewHolder(ctx: Context, private val clickListener: (MediaItem, View, View) -> Unit) : RecyclerView.ViewHolder(View.inflate(ctx, R.layout.album_item, null)) {
    private val screenWidth = ctx.getScreenWidth()
    /**
     * Used as the cell height and as the thumbnail request size; for example, a 1080-pixel-wide
     * screen gives 360.
     */
    private val itemSize = screenWidth / 3
    private val maskColor = Color.parseColor("#7f000000")

    init {
        // The view is inflated with no parent, so it usually has no layout params yet. In that
        // case fresh AbsListView params are made; otherwise the existing ones are resized.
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
        val selectedIcon = itemView.findViewById<View>(R.id.cb_selected)
        val maskOverlay = itemView.findViewById<View>(R.id.rl_mask_overlay)
        // A new listener is set on every bind, so a recycled holder reports the item it shows now
        // rather than one it showed before.
        maskOverlay.setOnClickListener(AlbumClickListener(materialInfo, selectedIcon, this))
        // Hidden first and shown again only for a selected item, so a recycled cell does not keep
        // an old check mark.
        selectedIcon.visibility = View.GONE
        if (materialInfo.mediaId == -1) {
            ImageLoader.newBuilder().setResource(R.drawable.ic_album_camera).applyTo(thumb)
            thumb.hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER)
        } else {
            thumb.hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
            materialInfo.loadThumbnail(thumb, itemSize, itemSize)
            if (MaterialRepository.instance.containsPath(materialInfo.path)) {
                maskOverlay.setBackgroundColor(maskColor)
                selectedIcon.visibility = View.VISIBLE
            } else {
                // A color value of 0 is fully transparent, which removes the mask left from an
                // earlier selected item.
                maskOverlay.setBackgroundColor(0)
            }
        }
    }

    /**
     * Bridges the View click to the holder's lambda, passing the item, its check icon and the view
     * that was tapped.
     */
    private class AlbumClickListener(private val material: MediaItem, private val checkBox: View, private val holder: AlbumViewHolder) : View.OnClickListener {
        override fun onClick(view: View) {
            holder.clickListener(material, checkBox, view)
        }
    }
}

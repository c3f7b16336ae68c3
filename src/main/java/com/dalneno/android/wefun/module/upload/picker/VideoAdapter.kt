/*
 * Binds the video items to VideoViewHolder cells. It also keeps, in selectedView, the overlay of
 * the last bound cell whose video is selected; holders unselect that overlay before reporting a
 * new tap.
 */
package com.dalneno.android.wefun.module.upload.picker

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.wefun.module.upload.MediaItem

/**
 * VideoAdapter
 *
 * @param clickListener 点击回调
 */
class VideoAdapter(private val clickListener: (MediaItem, View) -> Unit) : RecyclerView.Adapter<VideoViewHolder>() {
    private val items = ArrayList<MediaItem>()

    /**
     * Written by VideoViewHolder.bind for selected videos and read by its click listener, which
     * sets it unselected before calling clickListener.
     */
    var selectedView: View? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        return VideoViewHolder(parent, this, clickListener)
    }

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        val materialInfo = items[position]
        holder.bind(materialInfo)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun clear() {
        this.items.clear()
    }

    fun addItems(items: ArrayList<MediaItem>) {
        this.items.addAll(items)
    }
}

/*
 * Holds the media items for the album grid and binds each one to an AlbumViewHolder, which sends
 * taps back through clickHandler with the item, its check icon and the tapped view.
 */
package com.dalneno.android.wefun.module.upload.picker

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.wefun.module.upload.MediaItem

/**
 * AlbumAdapter
 *
 * @param clickHandler 点击事件
 */
class AlbumAdapter(private val clickHandler: (MediaItem, View, View) -> Unit) : RecyclerView.Adapter<AlbumViewHolder>() {
    private val items = ArrayList<MediaItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
        return AlbumViewHolder(parent.context, clickHandler)
    }

    override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Neither this nor addItems makes a notify call, so the grid only changes on screen after one
     * is made on this adapter.
     */
    fun clear() {
        items.clear()
    }

    /**
     * Appends after any existing entries and does not check for duplicates.
     */
    fun addItems(items: ArrayList<MediaItem>) {
        this.items.addAll(items)
    }
}

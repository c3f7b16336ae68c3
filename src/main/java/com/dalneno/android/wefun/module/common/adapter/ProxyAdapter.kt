package com.dalneno.android.wefun.module.common.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Wraps a list adapter and shows header views before its rows and footer views after them.
 */
class ProxyAdapter(private val inner: RecyclerView.Adapter<out RecyclerView.ViewHolder>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val headers = ArrayList<View>()
    private val footers = ArrayList<View>()
    private val slotTypes = java.util.IdentityHashMap<View, Int>()

    init {
        inner.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = notifyDataSetChanged()
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = notifyItemRangeChanged(positionStart + headers.size, itemCount)
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = notifyItemRangeInserted(positionStart + headers.size, itemCount)
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = notifyItemRangeRemoved(positionStart + headers.size, itemCount)
            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = notifyDataSetChanged()
        })
    }

    fun addHeader(view: View) {
        if (!headers.contains(view)) {
            headers.add(view)
            notifyDataSetChanged()
        }
    }

    fun addFooter(view: View) {
        if (!footers.contains(view)) {
            footers.add(view)
            notifyDataSetChanged()
        }
    }

    fun removeFooter(view: View) {
        if (footers.remove(view)) {
            notifyDataSetChanged()
        }
    }

    fun notifyDataChanged() {
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = headers.size + inner.itemCount + footers.size

    override fun getItemViewType(position: Int): Int {
        val innerPosition = position - headers.size
        return when {
            position < headers.size -> typeOf(headers[position])
            innerPosition >= inner.itemCount -> typeOf(footers[innerPosition - inner.itemCount])
            else -> inner.getItemViewType(innerPosition)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val slot = slotTypes.entries.firstOrNull { it.value == viewType }?.key
                ?: return inner.onCreateViewHolder(parent, viewType)
        (slot.parent as? ViewGroup)?.removeView(slot)
        return SlotHolder(slot)
    }

    /**
     * Each header or footer view keeps one view type of its own, so a recycled holder always
     * carries the same view.
     */
    private fun typeOf(view: View): Int = slotTypes.getOrPut(view) { SLOT_TYPE_BASE - slotTypes.size }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SlotHolder) return
        (inner as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder(holder, position - headers.size)
    }

    private class SlotHolder(view: View) : RecyclerView.ViewHolder(view)

    companion object {
        private const val SLOT_TYPE_BASE = Int.MIN_VALUE / 2
    }
}

/*
 * Applies a CommentRelatedInfo to the comment in the list with the same id, copying its share
 * count, vote type and like and unlike counts, then refreshes the adapter.
 */
package com.dalneno.android.wefun.module.post.bus

import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.wefun.comment.Comment
import com.dalneno.android.wefun.module.common.adapter.ProxyAdapter
import io.reactivex.functions.Consumer

internal class CommentListUpdater(val list: ArrayList<Comment>?, adapter: RecyclerView.Adapter<*>) : Consumer<CommentRelatedInfo> {

    private val adapter: RecyclerView.Adapter<*>

    init {
        this.adapter = adapter
    }

    override fun accept(t: CommentRelatedInfo) {
        applyCommentListUpdate(t)
    }

    fun applyCommentListUpdate(info: CommentRelatedInfo) {
        val comment = list?.firstOrNull { it.id == info.id }
        if (comment != null) {
            comment.shareNum = info.shareNum
            comment.voteType = info.voteType
            comment.likeNum = info.likeNum
            comment.unlikeNum = info.unlikeNum
        }
        // The adapter is refreshed even when no comment matched or the list is null.
        if(adapter is ProxyAdapter) {
            (adapter as ProxyAdapter).notifyDataChanged()
        }else {
            adapter.notifyDataSetChanged()
        }
    }
}

/*
 * Applies a PostRelatedInfo to the post in the list with the same id, copying the share, comment,
 * like and unlike counts and the vote type, then refreshes the adapter.
 */
package com.dalneno.android.wefun.module.post.bus

import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.wefun.comment.Post
import com.dalneno.android.wefun.module.common.adapter.ProxyAdapter
import io.reactivex.functions.Consumer

internal class PostListUpdater(val list: ArrayList<Post>?, adapter: RecyclerView.Adapter<*>) : Consumer<PostRelatedInfo> {

    private val adapter: RecyclerView.Adapter<*>

    init {
        this.adapter = adapter
    }

    override fun accept(t: PostRelatedInfo) {
        applyPostListUpdate(t)
    }

    fun applyPostListUpdate(info: PostRelatedInfo) {
        val post = list?.firstOrNull { it.id == info.id }
        if (post != null) {
            post.shareNum = info.shareNum
            post.commentNum = info.commentNum
            post.voteType = info.voteType
            post.likeNum = info.likeNum
            post.unlikeNum = info.unlikeNum
        }
        // The refresh happens whether or not a post matched, and a null list is treated as having
        // no match.
        if(adapter is ProxyAdapter) {
            (adapter as ProxyAdapter).notifyDataChanged()
        }else {
            adapter.notifyDataSetChanged()
        }
    }

}

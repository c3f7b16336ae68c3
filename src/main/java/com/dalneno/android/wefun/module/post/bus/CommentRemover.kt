/*
 * Drops the comment named by a CommentDeleteInfo from the list, then refreshes the adapter and
 * runs the callback.
 */
package com.dalneno.android.wefun.module.post.bus

import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.wefun.comment.Comment
import com.dalneno.android.wefun.module.common.adapter.ProxyAdapter
import io.reactivex.functions.Consumer

internal class CommentRemover(val list: ArrayList<Comment>?, adapter: RecyclerView.Adapter<*>, callback: () -> Unit) : Consumer<CommentDeleteInfo> {

    private val adapter: RecyclerView.Adapter<*>
    private val callback:() -> Unit

    init {
        this.adapter = adapter
        this.callback = callback
    }

    override fun accept(t: CommentDeleteInfo) {
        applyCommentDelete(t)
    }

    fun applyCommentDelete(info: CommentDeleteInfo) {
        val comment = list?.firstOrNull { it.id == info.id }
        // isRemoved is false for a null list or an unknown id, and then neither the adapter nor
        // the callback is touched, so a deletion from another screen leaves this one alone.
        val isRemoved = list?.run{
            if(comment != null){
                remove(comment)
            }else{
                false
            }
        } ?: false

        if(isRemoved){
            if(adapter is ProxyAdapter) {
                (adapter as ProxyAdapter).notifyDataChanged()
            }else {
                adapter.notifyDataSetChanged()
            }

            callback?.invoke()

        }
    }
}

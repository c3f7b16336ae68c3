/*
 * Keeps one comment list in step with Message events from the bus. Under what code 100000 the
 * Comment in obj goes to the head of the list when its postId and parentId equal this handler's.
 * Under 100001 it takes the position of the entry with the same tempId, and it is dropped if no
 * entry has that tempId. After every message, whatever its code, the adapter is refreshed, and the
 * callback runs only after a head insertion.
 */
package com.dalneno.android.wefun.module.post.bus

import android.os.Message
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.wefun.comment.Comment
import com.dalneno.android.wefun.module.common.adapter.ProxyAdapter
import io.reactivex.functions.Consumer

internal class CommentAddHandler(val postId: Long, val parentId: Long, val list: ArrayList<Comment>?, adapter: RecyclerView.Adapter<*>, callback: () -> Unit) : Consumer<Message> {

    private val adapter: RecyclerView.Adapter<*>
    private val callback:() -> Unit

    init {
        this.adapter = adapter
        this.callback = callback
    }

    override fun accept(t: Message) {
        handleCommentMessage(t)
    }

    fun handleCommentMessage(message: Message) {
        var isAdded = false
        when(message.what){
            // 新增的评论
            100000 -> {
                val comment = message.obj as Comment
                // Both ids must match, so comments for another post or another parent stay out of
                // this list, though the adapter is still notified.
                if(comment.postId == postId && comment.parentId == parentId){
                    list?.add(0, comment)
                    isAdded = true
                }
            }
            // 临时评论已发送成功，用结果替换
            100001 -> {
                val comment = message.obj as Comment
                list?.run {
                    var idx = -1
                    val iterator = iterator()
                    while (iterator.hasNext()) {
                        val item = iterator.next()
                        if (item.tempId == comment.tempId) {
                            idx = indexOf(item)
                            iterator.remove()
                            break
                        }
                    }
                    if (idx >= 0) {
                        add(idx, comment)
                    }
                }
            }
        }
        if(adapter is ProxyAdapter) {
            (adapter as ProxyAdapter).notifyDataChanged()
        }else {
            adapter.notifyDataSetChanged()
        }

        if(isAdded){
            callback?.invoke()
        }

    }

}

/*
 * Handles Message events for a post list. For what code 100004 the Post in obj replaces the list
 * entry with the same tempId at that position, and the adapter is refreshed after every message.
 */
package com.dalneno.android.wefun.module.post.bus

import android.os.Message
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.wefun.comment.Post
import com.dalneno.android.wefun.module.common.adapter.ProxyAdapter
import io.reactivex.functions.Consumer

internal class PostUpdateHandler(val list: ArrayList<Post>?, adapter: RecyclerView.Adapter<*>) : Consumer<Message> {

    private val adapter: RecyclerView.Adapter<*>

    init {
        this.adapter = adapter
    }

    override fun accept(t: Message) {
        handlePostMessage(t)
    }

    fun handlePostMessage(message: Message) {
        when(message.what){
            // 临时帖子已发送成功，用结果替换
            100004 -> {
                val post = message.obj as Post
                // If no entry shares the tempId, idx stays -1 and the result is dropped, not
                // appended; for example, a match at index 4 is removed and the new post inserted
                // back at 4, keeping the order.
                list?.run {
                    var idx = -1
                    val iterator = iterator()
                    while (iterator.hasNext()) {
                        val item = iterator.next()
                        if (item.tempId == post.tempId) {
                            idx = indexOf(item)
                            iterator.remove()
                            break
                        }
                    }
                    if (idx >= 0) {
                        add(idx, post)
                    }
                }
            }
        }
        if(adapter is ProxyAdapter) {
            (adapter as ProxyAdapter).notifyDataChanged()
        }else {
            adapter.notifyDataSetChanged()
        }
    }
}

/*
 * Removes the post with a deleted id from the list, tells the adapter which position went away,
 * then runs the callback.
 */
package com.dalneno.android.wefun.module.post.bus

import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.wefun.comment.Post
import com.dalneno.android.wefun.module.common.adapter.ProxyAdapter
import io.reactivex.functions.Consumer

internal class PostRemover(val list: ArrayList<Post>?, adapter: RecyclerView.Adapter<*>, callback: () -> Unit) : Consumer<PostDeleteInfo> {

    private val adapter: RecyclerView.Adapter<*>
    private val callback:() -> Unit

    init {
        this.adapter = adapter
        this.callback = callback
    }

    override fun accept(t: PostDeleteInfo) {
        applyPostDelete(t)
    }

    fun applyPostDelete(info: PostDeleteInfo) {
        val post = list?.firstOrNull { it.id == info.id }
        // The index must be read before remove, since afterwards the post is no longer in the
        // list; notifyItemRemoved needs it, e.g. deleting the third post gives idx 2.
        val idx = list?.run{
            if(post != null){
                indexOf(post)
            }else{
                -1
            }
        } ?: -1
        val isRemoved = list?.run{
            if(post != null){
                remove(post)
            }else{
                false
            }
        } ?: false

        if(idx >=0){

            if(adapter is ProxyAdapter) {
                (adapter as ProxyAdapter).notifyItemRemoved(idx)
            }else {
                adapter.notifyItemRemoved(idx)
            }

        }

        // The callback runs only when remove returned true.
        if(isRemoved){

            callback?.invoke()

        }


    }

}

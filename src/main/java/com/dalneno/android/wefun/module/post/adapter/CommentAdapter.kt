/*
 * Binds Comment rows through CommentListItemBinder.bind with the same layout as the clickable
 * adapter. It then empties and hides each row's reply layout, and toggles the text view when its
 * expandState is 0.
 */
package com.dalneno.android.wefun.module.post.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.Comment
import com.dalneno.android.wefun.module.post.bus.CommentListItemBinder
import com.dalneno.android.wefun.module.post.presenter.ActionContract

/**
 * 评论列表适配器（条目不可点击）
 */
class CommentAdapter(private val context: Context, private val itemsList: List<Comment>, private val presenter: ActionContract) : RecyclerView.Adapter<CommentListItemBinder.CommentViewHolder>(){


    override fun getItemCount(): Int {
        return itemsList.size
    }

    override fun onBindViewHolder(holder: CommentListItemBinder.CommentViewHolder, position: Int) {
        val item = itemsList[position]
        // bind runs first, so the reply clearing and the collapse below override whatever it set
        // on these views.
        CommentListItemBinder.bind(context, holder, item, presenter)

        //不显示评论下的回复列表
        holder.replyLayout.removeAllViews()
        holder.replyLayout.visibility = View.GONE
        //使内容显示折叠
        if(holder.text.expandState == 0){
            // Toggling only when expandState is 0 means a rebound holder whose state is already
            // something else is left alone, not flipped again.
            holder.text.toggle()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentListItemBinder.CommentViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.post_details_item_comment, parent, false)
        return CommentListItemBinder.CommentViewHolder(view)
    }
}

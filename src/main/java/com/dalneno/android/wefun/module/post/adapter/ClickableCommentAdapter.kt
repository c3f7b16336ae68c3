/*
 * Shows a list of Comment objects in a RecyclerView, inflating post_details_item_comment for each
 * row and leaving most of the binding to CommentListItemBinder.bind with the shared presenter.
 * After binding, both the content area and the text view get click listeners that open
 * CommentDetailsActivity with the row's comment under "key_comment".
 */
package com.dalneno.android.wefun.module.post.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.common.util.ImageUtil
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.Comment
import com.dalneno.android.wefun.module.post.activity.CommentDetailsActivity
import com.dalneno.android.wefun.module.post.bus.CommentListItemBinder
import com.dalneno.android.wefun.module.post.presenter.ActionContract
import org.jetbrains.anko.startActivity

//具有点击事件的评论列表适配器
//点击内容区域或文本会进入评论详情页
class ClickableCommentAdapter(val context: Context, private val itemsList: List<Comment>, private val presenter: ActionContract) : RecyclerView.Adapter<CommentListItemBinder.CommentViewHolder>(){
    override fun getItemCount(): Int {
        return itemsList.size
    }

    /**
     * The listeners are set after bind, so they replace any click listener bind may have put on
     * contentLayout or text. Each one captures the item from this bind, and a recycled holder gets
     * new listeners on its next bind.
     */
    override fun onBindViewHolder(holder: CommentListItemBinder.CommentViewHolder, position: Int) {
        val item = itemsList[position]
        CommentListItemBinder.bind(context, holder, item, presenter)
        holder.contentLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // When ImageUtil.isDoubleClick() returns true, the tap is dropped and no activity
                // starts.
                if(ImageUtil.isDoubleClick()){
                    return
                }
                //进入评论详情页面
                context.startActivity<CommentDetailsActivity>("key_comment" to item)
            }
        })
        holder.text.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if(ImageUtil.isDoubleClick()){
                    return
                }
                //进入评论详情页面
                context.startActivity<CommentDetailsActivity>("key_comment" to item)
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentListItemBinder.CommentViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.post_details_item_comment, parent, false)
        return CommentListItemBinder.CommentViewHolder(view)
    }
}

/*
 * Adapts a list of MessageItem entries to a RecyclerView. Each row is handed to
 * MessageItemBinder.bindMessageItem together with the presenter and the delete listener that the
 * fragment supplies.
 */
package com.dalneno.android.wefun.module.post.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.MessageItem
import com.dalneno.android.wefun.module.my.activity.MyMessageActivity
import com.dalneno.android.wefun.module.my.fragment.MyMessageFragment
import com.dalneno.android.wefun.module.post.bus.MessageItemBinder
import com.dalneno.android.wefun.module.post.presenter.PresenterMarker

//留言板列表适配器
class MessageAdapter(private val context: Context, private val itemsList: List<MessageItem>, private val presenter: PresenterMarker,
                     private val userId:Int,
                     private val onMessageLongClickListener: MyMessageFragment.OnDeleteListener): RecyclerView.Adapter<MessageItemBinder.MessageViewHolder>(){


    override fun getItemCount(): Int {
        return itemsList.size
    }

    override fun onBindViewHolder(holder: MessageItemBinder.MessageViewHolder, position: Int) {
        val item = itemsList[position]
        MessageItemBinder.bindMessageItem(context, holder, item, presenter, onMessageLongClickListener)
    }

    /**
     * Every row uses the same layout, chosen by userId: when it equals
     * MyMessageActivity.officialMessageBoardId the official item layout is inflated, otherwise the
     * regular one. viewType is ignored, so one list never mixes the two.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageItemBinder.MessageViewHolder {
        val view = LayoutInflater.from(context).inflate(
                if(MyMessageActivity.officialMessageBoardId == userId){ R.layout.message_official_list_item } else { R.layout.message_list_item},
                parent, false)

        return MessageItemBinder.MessageViewHolder(view)
    }
}

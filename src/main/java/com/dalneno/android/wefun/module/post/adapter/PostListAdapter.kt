/*
 * Binds the general post feed into a RecyclerView. Each row gets its shared fields and actions
 * from PostItemBinder.bind through an ActionContract presenter. The first row gets a 5dp top
 * margin. Taps on the content and on the text open the details screen with the post. The list is
 * held as given and is only read.
 */
package com.dalneno.android.wefun.module.post.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.common.util.DisplayUtil
import com.dalneno.android.common.util.ImageUtil
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.Post
import com.dalneno.android.wefun.module.post.activity.PostDetailsActivity
import com.dalneno.android.wefun.module.post.bus.PostItemBinder
import com.dalneno.android.wefun.module.post.presenter.ActionContract
import org.jetbrains.anko.internals.AnkoInternals

class PostListAdapter(
    val context: Context,
    itemsList: List<Post>,
    private val presenter: ActionContract
) : RecyclerView.Adapter<PostItemBinder.PostViewHolder>() {

    /**
     * Keeps the passed list itself, not a copy, so changes the caller makes show here only after
     * it notifies the adapter.
     */
    private val items = itemsList

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostItemBinder.PostViewHolder {
        val inflater = LayoutInflater.from(context)
        // Uses the feed layout and the base holder; PersonalPostAdapter needs its own subclass for
        // the extra views.
        val view = inflater.inflate(R.layout.post_list_item, parent, false)
        return PostItemBinder.PostViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: PostItemBinder.PostViewHolder, position: Int) {
        val item = items[position]
        PostItemBinder.bind(context, holder, item, presenter)

        // Margin uses RecyclerView.LayoutParams because the view was inflated against the
        // RecyclerView parent.
        if (position == 0) {
            val layoutParams = holder.itemView.layoutParams as RecyclerView.LayoutParams
            layoutParams.topMargin = DisplayUtil.dpToPx(5f)
        }

        // A double tap is ignored; a single tap starts details with the post under "key_post".
        holder.contentView.setOnClickListener {
            if (ImageUtil.isDoubleClick()) {
                return@setOnClickListener
            }

            AnkoInternals.internalStartActivity(context,
                PostDetailsActivity::class.java,
                arrayOf("key_post" to item))
        }
        // The text view gets the same details action, replacing any listener bind set on it.
        holder.textView.setOnClickListener {
            if (ImageUtil.isDoubleClick()) {
                return@setOnClickListener
            }

            AnkoInternals.internalStartActivity(context,
                PostDetailsActivity::class.java,
                arrayOf("key_post" to item))
        }
    }
}

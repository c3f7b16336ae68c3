/*
 * Fills one post list row from a Post and wires the row's click handlers. bind writes the author,
 * relative time, description, counters, topic and current vote into the views held by
 * PostViewHolder, then attaches listeners that open the profile or details screen, show the share
 * popup, or toggle like and unlike. The vote listeners change the shared Post object in place
 * (counts and voteType), refresh the checkbox text, send the vote through the presenter and
 * publish the changed post with PostEvents. Rows can be recycled, so visibility and checked state
 * are set on both branches of each bind.
 */
package com.dalneno.android.wefun.module.post.bus

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.dalneno.android.common.util.DeviceInfo
import com.dalneno.android.common.util.ImageUtil
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.LikeState
import com.dalneno.android.wefun.comment.Post
import com.dalneno.android.wefun.image2.ImageLoader
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.module.common.view.ExpandableTextView
import com.dalneno.android.wefun.module.post.activity.PersonalInfoActivity
import com.dalneno.android.wefun.module.post.activity.PostDetailsActivity
import com.dalneno.android.wefun.module.post.presenter.ActionContract
import com.dalneno.android.wefun.module.post.presenter.ResourceType
import com.dalneno.android.wefun.module.post.presenter.SubmitState
import com.dalneno.android.wefun.module.post.view.PostThumbnailsView
import com.dalneno.android.wefun.share.SharePopup
import com.dalneno.android.wefun.util2.TimeFormatter
import org.jetbrains.anko.find
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

object PostItemBinder {

    @JvmStatic
    fun bind(context: Context, holder: PostViewHolder, post: Post, presenter: ActionContract) {
        // Stores the bound post as the container's tag so it can be read back from the view later.
        holder.containerView.tag = post
        ImageLoader.newBuilder()
            .setUrl(post.user?.userIcon)
            .setProgressive(true)
            .applyTo(holder.userIcon)
        holder.userName.text = post.user?.userName
        holder.publishTime.text = TimeFormatter.formatRelativeTime(context, post.time)
        holder.publishTime.visibility = View.GONE
        holder.thumbnailsView.post = post
        // A null or empty description hides the text view; otherwise the text is laid out against
        // the thumbnail view's maximum image width.
        if (TextUtils.isEmpty(post.desc)) {
            holder.textView.visibility = View.GONE
        } else {
            holder.textView.visibility = View.VISIBLE
            holder.textView.setContentText(post.desc, holder.thumbnailsView.maxImageWidth, 0)
        }
        holder.shareBox.text = TimeFormatter.formatCountShort(post.shareNum)
        holder.commentBox.text = TimeFormatter.formatCountShort(post.commentNum)
        holder.likeBox.text = TimeFormatter.formatCountShort(post.likeNum)
        holder.unlikeBox.text = TimeFormatter.formatCountShort(post.unlikeNum)

        // The topic label shows only with a nonzero topic id and a non-empty name; for example,
        // topicId 5 with an empty name stays hidden.
        if (post.topicId != 0 && !TextUtils.isEmpty(post.topicName)) {
            holder.topicView.visibility = View.VISIBLE
            holder.topicView.text = post.topicName
        } else {
            holder.topicView.visibility = View.GONE
        }

        // Both boxes are cleared first because a recycled holder may still show the previous
        // post's vote; at most one is then checked, and any other voteType leaves both unchecked.
        holder.likeBox.isChecked = false
        holder.unlikeBox.isChecked = false
        if (post.voteType == LikeState.LIKE) {
            holder.likeBox.isChecked = true
        } else if (post.voteType == LikeState.UNLIKE) {
            holder.unlikeBox.isChecked = true
        }

        holder.userLayout.setOnClickListener {
            // Every click listener here except the vote boxes ignores the tap when
            // ImageUtil.isDoubleClick() reports a repeated click.
            if (ImageUtil.isDoubleClick()) return@setOnClickListener
            // Passes the post's user under key_user; the !! requires post.user to be non-null at
            // click time.
            context.startActivity<PersonalInfoActivity>("key_user" to post.user!!)
        }

        holder.shareBox.setOnClickListener {
            if (ImageUtil.isDoubleClick()) return@setOnClickListener
            SharePopup.showForPost(context, post, 0, presenter, holder.shareBox, false)
        }

        holder.commentBox.setOnClickListener {
            if (ImageUtil.isDoubleClick()) return@setOnClickListener
            // Opens the details screen with the post and jumpToCommentIndex set to 1.
            context.startActivity<PostDetailsActivity>("key_post" to post, "jumpToCommentIndex" to 1)
        }

        holder.likeBox.setOnClickListener {
            // A CheckBox has already toggled its checked state when this listener runs, so the
            // offline and logged-out paths flip it back to undo the tap before returning.
            if (!DeviceInfo.isNetworkAvailable(context)) {
                holder.likeBox.isChecked = !holder.likeBox.isChecked
                context.toast(R.string.common_error_network_unavailable)
                return@setOnClickListener
            } else if (!LoginAuthen.instance.isLoggedIn) {
                holder.likeBox.isChecked = !holder.likeBox.isChecked
                LoginAuthen.instance.login(null)
                return@setOnClickListener
            }

            // isChecked is the state after the toggle. Checking like raises likeNum and sets LIKE,
            // and if unlike was checked it is unchecked and unlikeNum lowered so only one vote
            // shows; e.g. like 10, unlike 3 with unlike checked becomes like 11, unlike 2, then a
            // NEW LIKE vote is sent.
            if (holder.likeBox.isChecked) {
                // The prefix ++ updates the post's field before formatting, so the shown count and
                // the model stay equal.
                holder.likeBox.text = TimeFormatter.formatCountShort(++post.likeNum)
                post.voteType = LikeState.LIKE
                if (holder.unlikeBox.isChecked) {
                    holder.unlikeBox.isChecked = false
                    holder.unlikeBox.text =
                        TimeFormatter.formatCountShort(--post.unlikeNum)
                }
                presenter.vote(
                    context, post.id, LoginAuthen.instance.currentUser.userId,
                    LikeState.LIKE, ResourceType.POST, SubmitState.NEW
                )
            } else {
                // Unchecking lowers likeNum, resets voteType to NONE only if it was LIKE, and
                // sends a CANCEL for the like.
                holder.likeBox.text = TimeFormatter.formatCountShort(--post.likeNum)
                if (post.voteType == LikeState.LIKE) {
                    post.voteType = LikeState.NONE
                }
                presenter.vote(
                    context, post.id, LoginAuthen.instance.currentUser.userId,
                    LikeState.LIKE, ResourceType.POST, SubmitState.CANCEL
                )
            }

            // Runs after either branch, publishing the post with its new counts and vote.
            PostEvents.sendPostUpdate(post)
        }


        // Mirrors the like handler with the roles swapped; e.g. like 10 checked, unlike 3 becomes
        // unlike 4, like 9, then a NEW UNLIKE vote is sent.
        holder.unlikeBox.setOnClickListener {
            if (!DeviceInfo.isNetworkAvailable(context)) {
                holder.unlikeBox.isChecked = !holder.unlikeBox.isChecked
                context.toast(R.string.common_error_network_unavailable)
                return@setOnClickListener
            } else if (!LoginAuthen.instance.isLoggedIn) {
                holder.unlikeBox.isChecked = !holder.unlikeBox.isChecked
                LoginAuthen.instance.login(null)
                return@setOnClickListener
            }

            if (holder.unlikeBox.isChecked) {
                holder.unlikeBox.text = TimeFormatter.formatCountShort(++post.unlikeNum)
                post.voteType = LikeState.UNLIKE
                if (holder.likeBox.isChecked) {
                    holder.likeBox.isChecked = false
                    holder.likeBox.text = TimeFormatter.formatCountShort(--post.likeNum)
                }
                presenter.vote(
                    context, post.id, LoginAuthen.instance.currentUser.userId,
                    LikeState.UNLIKE, ResourceType.POST, SubmitState.NEW
                )
            } else {
                holder.unlikeBox.text = TimeFormatter.formatCountShort(--post.unlikeNum)
                if (post.voteType == LikeState.UNLIKE) {
                    post.voteType = LikeState.NONE
                }
                presenter.vote(
                    context, post.id, LoginAuthen.instance.currentUser.userId,
                    LikeState.UNLIKE, ResourceType.POST, SubmitState.CANCEL
                )
            }

            PostEvents.sendPostUpdate(post)
        }
    }

    /**
     * Looks up every child view once at construction with Anko find, so each id must exist in the
     * item layout; the class is open so it can be subclassed.
     */
    open class PostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val containerView: ViewGroup =
            itemView.find<ViewGroup>(R.id.post_list_item_container)
        val contentView: ViewGroup =
            itemView.find<ViewGroup>(R.id.post_list_item_content)
        val userLayout: ViewGroup =
            itemView.find<ViewGroup>(R.id.post_list_item_user_layout)
        val userIcon: SimpleDraweeView =
            itemView.find<SimpleDraweeView>(R.id.post_list_item_user_icon)
        val userName: TextView =
            itemView.find<TextView>(R.id.post_list_item_user_name)
        val publishTime: TextView =
            itemView.find<TextView>(R.id.post_list_item_publish_time)
        val textView: ExpandableTextView =
            itemView.find<ExpandableTextView>(R.id.post_list_item_text)
        val thumbnailsView: PostThumbnailsView =
            itemView.find<PostThumbnailsView>(R.id.post_list_item_image_resources)
        val shareBox: CheckBox =
            itemView.find<CheckBox>(R.id.post_list_item_share)
        val commentBox: CheckBox =
            itemView.find<CheckBox>(R.id.post_list_item_comment)
        val likeBox: CheckBox =
            itemView.find<CheckBox>(R.id.post_list_item_like)
        val unlikeBox: CheckBox =
            itemView.find<CheckBox>(R.id.post_list_item_unlike)
        val topicView: TextView =
            itemView.find<TextView>(R.id.post_list_item_topic)
    }
}

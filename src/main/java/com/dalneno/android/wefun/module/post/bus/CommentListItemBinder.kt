/*
 * Binds one Comment into a recycled list row: author header, text and thumbnails,
 * share/like/unlike counts, a preview of child comments, and an overlay for comments not yet
 * saved. bind is called once per row bind. It overwrites every view value and replaces every
 * listener so nothing from a previous comment survives recycling. The like and unlike listeners
 * change the comment's counts and voteType in place, call presenter.vote, and then publish the
 * changed comment with PostEvents.sendCommentUpdate. bindChildComments fills the container that
 * bind has just cleared. The holder's expanded flag is shared between the child rows' link spans
 * and the child row click listener.
 */
package com.dalneno.android.wefun.module.post.bus

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.dalneno.android.common.util.DeviceInfo
import com.dalneno.android.common.util.DisplayUtil
import com.dalneno.android.common.util.ImageUtil
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.Comment
import com.dalneno.android.wefun.comment.LikeState
import com.dalneno.android.wefun.comment.ResourceType
import com.dalneno.android.wefun.image2.ImageLoader
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.module.common.LinkSpan
import com.dalneno.android.wefun.module.common.VerticalCenterImageSpan
import com.dalneno.android.wefun.module.common.view.ExpandableTextView
import com.dalneno.android.wefun.module.post.activity.CommentDetailsActivity
import com.dalneno.android.wefun.module.post.activity.MediaBrowseActivity
import com.dalneno.android.wefun.module.post.activity.PersonalInfoActivity
import com.dalneno.android.wefun.module.post.activity.PostDetailsActivity
import com.dalneno.android.wefun.module.post.presenter.ActionContract
import com.dalneno.android.wefun.module.post.presenter.SubmitState
import com.dalneno.android.wefun.module.post.presenter.ResourceType as VoteTargetType
import com.dalneno.android.wefun.module.post.view.CommentThumbnailsView
import com.dalneno.android.wefun.share.SharePopup
import com.dalneno.android.wefun.util2.TimeFormatter
import org.jetbrains.anko.startActivity

/**
 * 评论列表元素的数据绑定
 */
object CommentListItemBinder {

    /**
     * Sets every view and listener unconditionally on each call, so a holder reused for another
     * comment shows only this comment's state and callbacks.
     */
    fun bind(context: Context, holder: CommentViewHolder, comment: Comment, presenter: ActionContract) {
        // region user info
        ImageLoader.newBuilder().setUrl(comment.user?.userIcon).applyTo(holder.userIcon)
        holder.userName.text = comment.user?.userName
        holder.publishTime.text = TimeFormatter.formatRelativeTime(context, comment.time)
        // endregion

        // region content
        holder.imageResources.autoResizeWhenOneImage = false
        // Width available to images is the screen width minus the row layout's left and right
        // padding minus the comment_list_item_paddingLeft dimension, truncated to Int. For
        // example, 1080 - 30 - 30 - 150.0 gives 870.
        holder.imageResources.maxImageWidth = (DisplayUtil.getScreenWidth(context) - holder.listItemLayout.paddingLeft - holder.listItemLayout.paddingRight - context.resources.getDimension(R.dimen.comment_list_item_paddingLeft)).toInt()
        holder.imageResources.comment = comment

        // Null or empty content hides the text view. Otherwise the text is laid out against the
        // image width computed above, read back from imageResources.
        if (TextUtils.isEmpty(comment.content)) {
            holder.text.visibility = View.GONE
        } else {
            holder.text.visibility = View.VISIBLE
            holder.text.bindText(comment.content, holder.imageResources.maxImageWidth, 0)
        }

        // Opens the post this comment belongs to, passing comment.postId under "key_post_id".
        holder.showOriginalPostButton.setOnClickListener {
            context.startActivity<PostDetailsActivity>(
                "key_post_id" to comment.postId
            )
        }

        // All three counters go through formatCountShort, the same formatter the vote listeners
        // use when they change a count.
        holder.share.text = TimeFormatter.formatCountShort(comment.shareNum)
        holder.like.text = TimeFormatter.formatCountShort(comment.likeNum)
        holder.unlike.text = TimeFormatter.formatCountShort(comment.unlikeNum)

        // Both boxes are cleared first so a recycled row does not keep an old vote. Any voteType
        // other than LIKE or UNLIKE leaves both unchecked.
        holder.like.isChecked = false
        holder.unlike.isChecked = false
        if (LikeState.LIKE == comment.voteType) { // 点击过like
            holder.like.isChecked = true
        } else if (LikeState.UNLIKE == comment.voteType) {
            holder.unlike.isChecked = true
        }
        // endregion

        // region 点击事件

        // 点击用户头像、用户名 查看用户信息
        holder.userLayout.setOnClickListener {
            // isDoubleClick drops rapid repeated taps before a second profile screen can be
            // started.
            if (ImageUtil.isDoubleClick()) {
                return@setOnClickListener
            }
            // Requires comment.user to be non-null at tap time because of the !!, unlike the
            // header above, which uses safe calls.
            context.startActivity<PersonalInfoActivity>(
                "key_user" to comment.user!!
            )
        }

        // 转发
        holder.share.setOnClickListener {
            if (ImageUtil.isDoubleClick()) {
                return@setOnClickListener
            }
            SharePopup.showForComment(context, comment, 0, presenter, holder.share, false)
        }

        // 赞
        holder.like.setOnClickListener {
            // 无网络返回
            if (!DeviceInfo.isNetworkAvailable(context)) {
                // A CheckBox has already toggled itself when its click listener runs, so flipping
                // it back undoes the tap. Counts, voteType and the server are left untouched while
                // offline.
                holder.like.isChecked = !holder.like.isChecked
                val toast = Toast.makeText(context, R.string.common_error_network_unavailable, Toast.LENGTH_SHORT)
                toast.show()
                return@setOnClickListener
            }

            // 未登录 弹出登录框
            if (!LoginAuthen.instance.isLoggedIn) {
                // Same rollback when logged out: the check state is restored, the login flow
                // starts, and no vote is sent.
                holder.like.isChecked = !holder.like.isChecked
                LoginAuthen.instance.login(null)
                return@setOnClickListener
            }

            // 已支持
            if (holder.like.isChecked) {
                // ui
                holder.like.text = TimeFormatter.formatCountShort(++comment.likeNum)
                // Reaching here means the box just became checked, so this is a new like. The
                // count was pre-incremented before display, for example 9 becomes 10.
                comment.voteType = LikeState.LIKE

                // 之前点过 不支持
                if (holder.unlike.isChecked) {
                    // Like and unlike exclude each other: a switch from unlike clears that box and
                    // lowers unlikeNum, for example 4 to 3. Only a LIKE/NEW vote is sent, with no
                    // separate UNLIKE cancel.
                    holder.unlike.isChecked = false
                    holder.unlike.text = TimeFormatter.formatCountShort(--comment.unlikeNum)
                }

                // api
                presenter.vote(
                    context,
                    comment.id,
                    LoginAuthen.instance.currentUser.userId,
                    LikeState.LIKE,
                    VoteTargetType.COMMENT,
                    SubmitState.NEW
                )
            } else {
                // ui
                holder.like.text = TimeFormatter.formatCountShort(--comment.likeNum)
                // voteType is only cleared when it still says LIKE, so an UNLIKE set elsewhere is
                // not lost.
                if (comment.voteType == LikeState.LIKE) {
                    comment.voteType = LikeState.NONE
                }

                // api
                presenter.vote(
                    context,
                    comment.id,
                    LoginAuthen.instance.currentUser.userId,
                    LikeState.LIKE,
                    VoteTargetType.COMMENT,
                    SubmitState.CANCEL
                )
            }

            // bus
            PostEvents.sendCommentUpdate(comment)
        }

        // 不支持
        holder.unlike.setOnClickListener {
            // 无网络返回
            if (!DeviceInfo.isNetworkAvailable(context)) {
                // Mirrors the like listener: the self-toggle is undone when there is no network.
                holder.unlike.isChecked = !holder.unlike.isChecked
                val toast = Toast.makeText(context, R.string.common_error_network_unavailable, Toast.LENGTH_SHORT)
                toast.show()
                return@setOnClickListener
            }

            // 未登录 弹出登录框
            if (!LoginAuthen.instance.isLoggedIn) {
                // Undoes the toggle and starts login when logged out, without changing counts.
                holder.unlike.isChecked = !holder.unlike.isChecked
                LoginAuthen.instance.login(null)
                return@setOnClickListener
            }

            // 已不支持
            if (holder.unlike.isChecked) {
                // ui
                holder.unlike.text = TimeFormatter.formatCountShort(++comment.unlikeNum)
                // New unlike: unlikeNum was pre-incremented and displayed, and voteType now
                // records UNLIKE.
                comment.voteType = LikeState.UNLIKE

                // 之前点过 支持
                if (holder.like.isChecked) {
                    // Switching from like to unlike clears the like box and decrements likeNum in
                    // the same tap.
                    holder.like.isChecked = false
                    holder.like.text = TimeFormatter.formatCountShort(--comment.likeNum)
                }

                // api
                presenter.vote(
                    context,
                    comment.id,
                    LoginAuthen.instance.currentUser.userId,
                    LikeState.UNLIKE,
                    VoteTargetType.COMMENT,
                    SubmitState.NEW
                )
            } else {
                // ui
                holder.unlike.text = TimeFormatter.formatCountShort(--comment.unlikeNum)
                // Mirrors the like branch: voteType is reset only when it still says UNLIKE.
                if (comment.voteType == LikeState.UNLIKE) {
                    comment.voteType = LikeState.NONE
                }

                // api
                presenter.vote(
                    context,
                    comment.id,
                    LoginAuthen.instance.currentUser.userId,
                    LikeState.UNLIKE,
                    VoteTargetType.COMMENT,
                    SubmitState.CANCEL
                )
            }

            // bus
            PostEvents.sendCommentUpdate(comment)
        }

        // 子评论
        holder.childCommentContainer.removeAllViews() // 先移除
        // replyNum alone decides whether the reply area shows. The container was emptied just
        // above, so child rows never pile up across recycles.
        if (comment.replyNum > 0) {
            holder.replyLayout.visibility = View.VISIBLE
            // replyNum is passed as a String into the comment_total_count format.
            holder.childCommentCount.text = context.getString(R.string.comment_total_count, comment.replyNum.toString())
            holder.childCommentCount.setOnClickListener {
                if (ImageUtil.isDoubleClick()) {
                    return@setOnClickListener
                }
                // The count label asks CommentDetailsActivity for index 1, while a child row
                // passes its own index + 2, so the first child (index 0) sends 2.
                context.startActivity<CommentDetailsActivity>(
                    "key_comment" to comment,
                    "jumpToChildCommentIndex" to 1
                )
            }

            // When replyNum > 0 but childComments is null or empty, this adds nothing and the
            // reply area shows only the count label.
            bindChildComments(context, holder, comment)
        } else {
            holder.replyLayout.visibility = View.GONE
        }

        // An id of -1 marks a comment not yet saved; the overlay takes every tap and only shows a
        // processing toast.
        if (comment.id == -1L) { // 临时评论
            holder.tempView.visibility = View.VISIBLE
            holder.tempView.setOnClickListener {
                if (ImageUtil.isDoubleClick()) {
                    return@setOnClickListener
                }
                val toast = Toast.makeText(context, R.string.common_processing, Toast.LENGTH_SHORT)
                toast.show()
            }
        } else {
            // The overlay is hidden explicitly for saved comments so a recycled row from a
            // temporary comment does not keep blocking taps.
            holder.tempView.visibility = View.GONE
        }

        // endregion click
    }

    /**
     * 评论列表元素 子评论层绑定
     */
    private fun bindChildComments(context: Context, holder: CommentViewHolder, comment: Comment) {
        // Child comments are optional. Null and empty lists both leave the container as bind
        // cleared it.
        val childComments = comment.childComments
        if (childComments == null || childComments.size == 0) {
            return
        }

        // Each role gets its own span instance, because setting the same span object twice on one
        // builder only moves it. The three are shared across rows since every row has its own
        // builder.
        val linkColorSpan1 = ForegroundColorSpan(context.resources.getColor(R.color.common_link_color))
        val linkColorSpan2 = ForegroundColorSpan(context.resources.getColor(R.color.common_link_color))
        val linkColorSpan3 = ForegroundColorSpan(context.resources.getColor(R.color.common_link_color))
        for ((index, childComment) in childComments.withIndex()) {
            // One row view is inflated per child comment without a parent, and it is attached at
            // the end of the loop.
            val childCommentItem = View.inflate(context, R.layout.post_details_item_child_comment_item, null)
            val childCommentView = childCommentItem.findViewById<TextView>(R.id.child_comment_view)
            val spannableString = SpannableStringBuilder()

            // 用户名
            val userName = childComment.user!!.userName
            // The author name always starts at 0, so its link and color spans cover 0 until
            // userName.length. childComment.user must be non-null.
            spannableString.append(userName)
            spannableString.setSpan(object : LinkSpan() {
                override fun onClick(widget: View) {
                    if (ImageUtil.isDoubleClick()) {
                        return
                    }

                    // Clearing expanded before opening the profile means the child row's own click
                    // listener, on its next call, only sets the flag back instead of also opening
                    // comment details.
                    holder.expanded = false
                    context.startActivity<PersonalInfoActivity>(
                        "key_user" to childComment.user!!
                    )
                }
            }, 0, userName.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(linkColorSpan1, 0, userName.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

            // 回复某用户名
            val replyUserName = childComment.replyUser?.userName
            // The reply part is added only for a non-empty reply user name. Its spans are measured
            // back from the end, for example "Ann reply Bob" (length 13) with "Bob" gives 10 until
            // 13.
            if (!TextUtils.isEmpty(replyUserName)) {
                spannableString.append(" " + context.getString(R.string.common_reply) + " " + replyUserName)
                spannableString.setSpan(object : LinkSpan() {
                    override fun onClick(widget: View) {
                        if (ImageUtil.isDoubleClick()) {
                            return
                        }

                        holder.expanded = false
                        context.startActivity<PersonalInfoActivity>(
                            "key_user" to childComment.replyUser!!
                        )
                    }
                }, spannableString.length - replyUserName!!.length, spannableString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                spannableString.setSpan(linkColorSpan2, spannableString.length - replyUserName.length, spannableString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }

            // 评论
            spannableString.append("：")
            // content must be non-null. Text longer than 28 characters is cut to its first 28 plus
            // "...", so 40 characters become 31.
            var commentContent = childComment.content!!
            if (commentContent.length > 28) {
                commentContent = commentContent.substring(0 until 28) + "..."
            }
            spannableString.append(commentContent)

            // 多媒体资源
            val mediaHintText = when (childComment.mediaType) {
                // Only picture and video child comments get a hint. Any other mediaType yields ""
                // and skips the media section.
                ResourceType.COMMENT_PIC -> "@ " + context.getString(R.string.common_show_pic)
                ResourceType.COMMENT_VIDEO -> "@ " + context.getString(R.string.common_play_video)
                else -> ""
            }

            if (!TextUtils.isEmpty(mediaHintText)) {
                // The appended text is two spaces, the hint and one trailing space, so the hint's
                // "@" sits at length - hint.length - 1.
                spannableString.append("  " + mediaHintText + " ")

                // 图标，替换提示文字开头的 "@"
                val mediaIcon = if (childComment.mediaType == ResourceType.COMMENT_VIDEO) {
                    context.resources.getDrawable(R.drawable.comment_list_item_child_video_icon)
                } else {
                    context.resources.getDrawable(R.drawable.comment_list_item_child_pic_icon)
                }

                // Fixed 40x40 pixel bounds are needed because an ImageSpan draws its drawable at
                // its set bounds.
                mediaIcon.setBounds(0, 0, 40, 40)
                // The image span covers exactly the one "@" character. For example, with length 20
                // before the append and hint "@ View", the new length is 29 and the span covers 22
                // until 23.
                spannableString.setSpan(VerticalCenterImageSpan(mediaIcon), spannableString.length - mediaHintText.length - 1, spannableString.length - mediaHintText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                // 图标后面的文字
                spannableString.setSpan(object : LinkSpan() {
                    override fun onClick(widget: View) {
                        if (ImageUtil.isDoubleClick()) {
                            return
                        }

                        holder.expanded = false
                        // Opens the media viewer for this child comment, not for the parent.
                        context.startActivity<MediaBrowseActivity>(
                            "key_media" to childComment
                        )
                    }
                }, spannableString.length - mediaHintText.length - 1, spannableString.length - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                // Link and color cover "@" through the end of the hint but exclude the trailing
                // space. In the example above that is 22 until 28.
                spannableString.setSpan(linkColorSpan3, spannableString.length - mediaHintText.length - 1, spannableString.length - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }

            // LinkMovementMethod lets taps inside the TextView reach the LinkSpan onClick
            // handlers.
            childCommentView.movementMethod = LinkMovementMethod.getInstance()
            childCommentView.text = spannableString

            // 子评论点击事件
            childCommentView.setOnClickListener {
                // When expanded is true, a row tap opens details at index + 2. When it is false,
                // as right after a span tap, the tap only restores it to true.
                if (holder.expanded) {
                    if (ImageUtil.isDoubleClick()) {
                        return@setOnClickListener
                    }

                    context.startActivity<CommentDetailsActivity>(
                        "key_comment" to comment,
                        "jumpToChildCommentIndex" to index + 2
                    )
                } else {
                    holder.expanded = true
                }
            }

            // add
            holder.childCommentContainer.addView(childCommentItem)
        }
    }

    /**
     * Holds every view of a comment row, looked up once at construction. expanded is the only
     * mutable state, starts true, and is written by the child span handlers and the child row
     * listener.
     */
    class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        // region layout

        var expanded = true // 为 false 时，子评论的下一次点击只恢复为 true，不跳转

        /**
         * The overlay is only visible for comments whose id is -1.
         */
        val tempView: View = itemView.findViewById(R.id.comment_list_item_temp_view) // 临时评论加个透明遮罩 不让点击

        /**
         * Its left and right padding are subtracted when bind computes the maximum image width.
         */
        val listItemLayout: ViewGroup = itemView.findViewById(R.id.comment_list_item_layout) // 列表条目
        val contentLayout: ViewGroup = itemView.findViewById(R.id.comment_list_item_content)


        val userLayout: ViewGroup = itemView.findViewById(R.id.comment_list_item_user_layout) // user info layout
        val userIcon: SimpleDraweeView = itemView.findViewById(R.id.comment_list_item_user_icon)
        val userName: TextView = itemView.findViewById(R.id.comment_list_item_user_name)
        val publishTime: TextView = itemView.findViewById(R.id.comment_list_item_publish_time)
        val text: ExpandableTextView = itemView.findViewById(R.id.comment_list_item_text)
        /**
         * Receives autoResizeWhenOneImage, maxImageWidth and the comment from bind on every bind.
         */
        val imageResources: CommentThumbnailsView = itemView.findViewById(R.id.comment_list_item_image_resources)
        val showOriginalPostButton: TextView = itemView.findViewById(R.id.comment_list_item_show_original_post_btn)

        val share: CheckBox = itemView.findViewById(R.id.comment_list_item_share)
        /**
         * like and unlike are CheckBoxes, so their checked state has already flipped when the vote
         * listeners read it.
         */
        val like: CheckBox = itemView.findViewById(R.id.comment_list_item_like)
        val unlike: CheckBox = itemView.findViewById(R.id.comment_list_item_unlike)

        /**
         * Shown only when replyNum > 0. Its child container is emptied and refilled on every bind.
         */
        val replyLayout: ViewGroup = itemView.findViewById(R.id.comment_list_item_reply_layout) // 回复列表
        val childCommentContainer: ViewGroup = itemView.findViewById(R.id.child_comment_container)
        val childCommentCount: TextView = itemView.findViewById(R.id.child_comment_count)

        // 删除layout
        val myCommentDelete: ImageView = itemView.findViewById(R.id.my_comment_delete)
        //-------------------以下为回复评论被回复评论内容的布局-------------------
        val myCommentParentContent: LinearLayout = itemView.findViewById(R.id.my_comment_parent_content)
        //-------------------以下为回复评论的原始评论内容-------------------
        val myCommentOriginalTip: TextView = itemView.findViewById(R.id.my_comment_original_tip)
        val myCommentMediaItem: RelativeLayout = itemView.findViewById(R.id.my_comment_media_item)
        val myCommentMediaItemImage: SimpleDraweeView = itemView.findViewById(R.id.my_comment_media_item_image)
        val myCommentMediaItemVideoArrow: ImageView = itemView.findViewById(R.id.my_comment_media_item_video_arrow)
        val myCommentText: ExpandableTextView = itemView.findViewById(R.id.my_comment_text)
        //-------------------以上为回复的原始评论内容-------------------

        // endregion layout
    }
}

/*
 * Binds the user's comments to rows that show the comment itself and, when it has one, a preview
 * of the post or comment it replied to. CommentListItemBinder fills the common fields first, and
 * onBindViewHolder then sets up the parent preview, a delete button and the click handlers. Taps
 * on the preview open the parent, as a post when objectType is 1 and as a comment otherwise. Taps
 * on the comment body open comment details. A deleted parent shows a toast instead of navigating.
 * Deleting goes through a confirmation dialog before presenter.deletePost is called with
 * TargetType.COMMENT.
 */
package com.dalneno.android.wefun.module.my.adapter

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.common.util.ImageUtil
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.image2.ImageLoader
import com.dalneno.android.wefun.comment.Comment
import com.dalneno.android.wefun.comment.ResourceType
import com.dalneno.android.wefun.comment.TargetType
import com.dalneno.android.wefun.module.common.DialogHelper
import com.dalneno.android.wefun.module.post.activity.CommentDetailsActivity
import com.dalneno.android.wefun.module.post.activity.PostDetailsActivity
import com.dalneno.android.wefun.module.post.bus.CommentListItemBinder
import com.dalneno.android.wefun.module.post.presenter.ActionContract
import org.jetbrains.anko.startActivity

/**
 * The delete dialog casts context to Activity, so the adapter must be created with an Activity
 * context for the delete button to work.
 */
class CommentListAdapter(val context: Context, private val comments: List<Comment>, private val presenter: ActionContract) : RecyclerView.Adapter<CommentListItemBinder.CommentViewHolder>() {

    override fun getItemCount(): Int {
        return comments.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentListItemBinder.CommentViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.post_details_item_comment, parent, false)
        return CommentListItemBinder.CommentViewHolder(view)
    }

    override fun onBindViewHolder(holder: CommentListItemBinder.CommentViewHolder, position: Int) {
        val comment = comments[position]
        // The shared binding runs first. The code below then sets the parent-preview views and,
        // for replies to comments, replaces holder.text with a highlighted mention.
        CommentListItemBinder.bind(context, holder, comment, presenter)

        val parentContent = comment.parentContent

        // Visibility is set in both branches because holders are recycled; a row without a parent
        // hides the preview and delete button so they don't linger from an earlier row.
        if (parentContent != null) {

            holder.myCommentParentContent.visibility = View.VISIBLE
            holder.myCommentDelete.visibility = View.VISIBLE

            holder.myCommentDelete.setOnClickListener {

                // When ImageUtil.isDoubleClick reports true, the tap is dropped and no dialog
                // opens.
                if (ImageUtil.isDoubleClick()) {
                    return@setOnClickListener
                }

                // The cancel button gets NoOpDialogListener, which does nothing. Only the confirm
                // button calls presenter.deletePost, with this comment's id and
                // TargetType.COMMENT.
                DialogHelper.createDialogForResId(
                        context as Activity,
                        R.string.common_tips,
                        R.string.comment_delete_tips,
                        null,
                        null,
                        null,
                        R.string.common_cancel,
                        NoOpDialogListener,
                        null,
                        R.string.common_confirm,
                        DialogInterface.OnClickListener { dialog, which ->
                            presenter.deletePost(context, comment.id, TargetType.COMMENT)
                        },
                        false).show()
            }

            // A single listener is shared by the preview box, the preview text and the thumbnail,
            // so all three lead to the same place. It reads isDeleted from the parentContent
            // captured at bind time.
            val listener = View.OnClickListener {

                if (parentContent.isDeleted) {
                    val deletedText = context.getString(R.string.my_comment_text_has_deleted)
                    val toast = Toast.makeText(context, deletedText, Toast.LENGTH_SHORT)
                    toast.show()
                } else {
                    // When objectType is 1, PostDetailsActivity opens with the parent's id; any
                    // other value opens CommentDetailsActivity with the parent's id and
                    // isShowOriginalPost set to true.
                    if (parentContent.objectType.toInt() == 1) {
                        context.startActivity<PostDetailsActivity>("key_post_id" to parentContent.id)
                    } else {
                        context.startActivity<CommentDetailsActivity>("key_comment_id" to parentContent.id, "isShowOriginalPost" to true)
                    }
                }
            }

            holder.myCommentParentContent.setOnClickListener(listener)
            holder.myCommentText.setOnClickListener(listener)
            holder.myCommentMediaItem.setOnClickListener(listener)

            // A deleted parent gets centred placeholder text and no thumbnail. The else branch
            // resets the gravity to LEFT because a recycled holder may still be centred.
            if (parentContent.isDeleted) {
                holder.myCommentText.gravity = Gravity.CENTER_HORIZONTAL
                holder.myCommentText.text = context.getString(R.string.my_comment_text_has_deleted)
                holder.myCommentMediaItem.visibility = View.GONE
            } else {
                holder.myCommentText.gravity = Gravity.LEFT
                // With no description, the placeholder depends on the first resource: VIDEO or
                // COMMENT_VIDEO picks the video wording, and anything else, including no
                // resources, picks the image wording. Both are formatted with the reply-to user's
                // name.
                if (TextUtils.isEmpty(parentContent.desc)) {
                    if (parentContent.resources != null && !parentContent.resources!!.isEmpty() && (parentContent.resources!![0].resType === ResourceType.VIDEO || parentContent.resources!![0].resType === ResourceType.COMMENT_VIDEO)) {
                        holder.myCommentText.text = context.getString(R.string.my_comment_empty_text_with_video, comment.replyToUser!!.userName)
                    } else {
                        holder.myCommentText.text = context.getString(R.string.my_comment_empty_text_with_image, comment.replyToUser!!.userName)
                    }
                } else {
                    holder.myCommentText.text = parentContent.desc
                }


                // The preview is labelled by parent type. Only a parent that is not a post causes
                // holder.text to be rewritten as a reply.
                if (parentContent.objectType.toInt() == 1) {
                    holder.myCommentOriginalTip.text = context.getString(R.string.my_comment_original_post)
                } else {
                    holder.myCommentOriginalTip.text = context.getString(R.string.my_comment_original_comment)

                    val replyToUser = comment.replyToUser

                    // When the reply-to user is null or has an empty name, holder.text keeps
                    // whatever the shared binder set.
                    if (replyToUser != null) {
                        if (!TextUtils.isEmpty(replyToUser.userName)) {
                            val mention = "@" + replyToUser.userName
                            // For example, userName "fan" gives mention "@fan". The text is the
                            // formatted reply prefix followed by comment.content, and the span
                            // colours the first "@fan" found in it.
                            val replyText = context.getString(R.string.my_comment_reply, mention) + comment.content
                            val string = SpannableString(replyText)
                            val start = replyText.indexOf(mention)
                            string.setSpan(
                                    ForegroundColorSpan(context.resources.getColor(R.color.comment_reply)),
                                    start,
                                    start + mention.length,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                            holder.text.setTextWithImage(string, holder.imageResources.maxImageWidth, 0)
                        }
                    }
                }

                // Only the first resource is previewed, resized to my_comment_thumb_size on both
                // sides. The video arrow is set visible or gone on every bind, again because
                // holders are reused.
                val mediaResources = parentContent.resources

                if (mediaResources != null && mediaResources.size > 0) {
                    holder.myCommentMediaItem.visibility = View.VISIBLE

                    val resource = mediaResources[0]

                    ImageLoader.newBuilder()
                            .setUrl(resource.thumbLink)
                            .setResize(context.resources.getDimension(R.dimen.my_comment_thumb_size).toInt(), context.resources.getDimension(R.dimen.my_comment_thumb_size).toInt())
                            .applyTo(holder.myCommentMediaItemImage)

                    if (resource.resType === ResourceType.VIDEO || resource.resType === ResourceType.COMMENT_VIDEO) {
                        holder.myCommentMediaItemVideoArrow.visibility = View.VISIBLE
                    } else {
                        holder.myCommentMediaItemVideoArrow.visibility = View.GONE
                    }

                } else {
                    holder.myCommentMediaItem.visibility = View.GONE
                }

            }

        } else {
            holder.myCommentParentContent.visibility = View.GONE
            holder.myCommentDelete.visibility = View.GONE
        }

        // Tapping the comment body does nothing when there is no parent, and shows the toast when
        // the parent is deleted. A post parent (objectType 1) opens CommentDetailsActivity with
        // this whole comment, while a comment parent opens that parent comment by id.
        // parentContent is read again at tap time.
        holder.contentLayout.setOnClickListener {

            val currentParent = comment.parentContent ?: return@setOnClickListener
            if (currentParent.isDeleted) {
                val deletedText = context.getString(R.string.my_comment_text_has_deleted)
                val toast = Toast.makeText(context, deletedText, Toast.LENGTH_SHORT)
                toast.show()
            } else {
                if (currentParent.objectType.toInt() == 1) {
                    context.startActivity<CommentDetailsActivity>("key_comment" to comment, "isShowOriginalPost" to true)
                } else {
                    context.startActivity<CommentDetailsActivity>("key_comment_id" to currentParent.id, "isShowOriginalPost" to true)
                }

            }

        }

        // holder.text behaves the same as contentLayout, so taps on the reply text lead to the
        // same screen.
        holder.text.setOnClickListener {

            val currentParent = comment.parentContent ?: return@setOnClickListener
            if (currentParent.isDeleted) {
                val deletedText = context.getString(R.string.my_comment_text_has_deleted)
                val toast = Toast.makeText(context, deletedText, Toast.LENGTH_SHORT)
                toast.show()
            } else {
                if (currentParent.objectType.toInt() == 1) {
                    context.startActivity<CommentDetailsActivity>("key_comment" to comment, "isShowOriginalPost" to true)
                } else {
                    context.startActivity<CommentDetailsActivity>("key_comment_id" to currentParent.id, "isShowOriginalPost" to true)
                }
            }
        }

    }

}

/*
 * Updates one comment and its row view when a CommentRelatedInfo with the same id arrives. The
 * four values are copied into the Comment, then the share, like and unlike CheckBoxes of the view
 * show the new counts as text.
 */
package com.dalneno.android.wefun.module.post.bus

import android.view.View
import android.widget.CheckBox
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.Comment
import com.dalneno.android.wefun.comment.LikeState
import io.reactivex.functions.Consumer

internal class CommentRefresher(val comment: Comment, val commentView: View) : Consumer<CommentRelatedInfo> {

    override fun accept(t: CommentRelatedInfo) {
        applyCommentUpdate(t)
    }

    fun applyCommentUpdate(info: CommentRelatedInfo) {
        if (comment.id == info.id) {
            comment.shareNum = info.shareNum
            comment.voteType = info.voteType
            comment.likeNum = info.likeNum
            comment.unlikeNum = info.unlikeNum
            //刷新视图
            val commentShare = commentView.findViewById<CheckBox>(R.id.comment_list_item_share)
            val commentLike = commentView.findViewById<CheckBox>(R.id.comment_list_item_like)
            val commentUnlike = commentView.findViewById<CheckBox>(R.id.comment_list_item_unlike)
            commentShare.setText(comment.shareNum.toString())
            commentLike.setText(comment.likeNum.toString())
            commentUnlike.setText(comment.unlikeNum.toString())

            // Both boxes are cleared first, so a vote type other than LIKE or UNLIKE leaves
            // neither checked, and switching from LIKE to UNLIKE never leaves both checked.
            commentLike.isChecked = false
            commentUnlike.isChecked = false
            if(comment.voteType == LikeState.LIKE){
                commentLike.isChecked = true
            }else if(comment.voteType == LikeState.UNLIKE){
                commentUnlike.isChecked = true
            }
        }
    }

}

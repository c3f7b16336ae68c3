/*
 * Keeps one Post and its row view in step with PostRelatedInfo events. When the ids match, the
 * five fields are copied into the Post and the share, comment, like and unlike CheckBoxes show the
 * new counts.
 */
package com.dalneno.android.wefun.module.post.bus

import android.view.View
import android.widget.CheckBox
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.LikeState
import com.dalneno.android.wefun.comment.Post
import io.reactivex.functions.Consumer

internal class PostRefresher(val post: Post, val postView: View) : Consumer<PostRelatedInfo> {

    override fun accept(t: PostRelatedInfo) {
        applyPostUpdate(t)
    }

    fun applyPostUpdate(info: PostRelatedInfo) {
        if (post.id == info.id) {
            post.shareNum = info.shareNum
            post.commentNum = info.commentNum
            post.voteType = info.voteType
            post.likeNum = info.likeNum
            post.unlikeNum = info.unlikeNum
            //刷新视图
            val postShare = postView.findViewById<CheckBox>(R.id.post_list_item_share)
            val postComment = postView.findViewById<CheckBox>(R.id.post_list_item_comment)
            val postLike = postView.findViewById<CheckBox>(R.id.post_list_item_like)
            val postUnlike = postView.findViewById<CheckBox>(R.id.post_list_item_unlike)
            postShare.setText(post.shareNum.toString())
            postComment.setText(post.commentNum.toString())
            postLike.setText(post.likeNum.toString())
            postUnlike.setText(post.unlikeNum.toString())

            // Both boxes are reset before checking, so at most one of them ends up checked.
            postLike.isChecked = false
            postUnlike.isChecked = false
            if(post.voteType == LikeState.LIKE){
                postLike.isChecked = true
            }else if(post.voteType == LikeState.UNLIKE){
                postUnlike.isChecked = true
            }
        }
    }

}

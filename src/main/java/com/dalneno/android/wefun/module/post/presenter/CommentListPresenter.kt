/*
 * Loads a single comment, or the comments under a post or comment, for MediaBrowseFragment. Each
 * request goes through SocialPostApi and is subscribed via BasePresenter. Results and errors go to
 * the attached view and are dropped when no view is attached, because every callback goes through
 * view?.
 */
package com.dalneno.android.wefun.module.post.presenter

import android.content.Context
import android.os.Bundle
import com.dalneno.android.common.mvp.BasePresenter
import com.dalneno.android.common.network.ErrorEntity
import com.dalneno.android.common.network.NetworkObserver
import com.dalneno.android.wefun.comment.Comment
import com.dalneno.android.wefun.comment.CommentItem
import com.dalneno.android.wefun.comment.CommentListResponse
import com.dalneno.android.wefun.comment.TargetType
import com.dalneno.android.wefun.module.post.browse.MediaBrowseFragment
import com.dalneno.android.wefun.net.request.local.SocialPostApi

public class CommentListPresenter(
    private val context: Context
): BasePresenter<MediaBrowseFragment>(), ActionContract {

    private val forumApi = SocialPostApi()

    fun loadComment(id: Long) {
        // The id is sent as a Long under CommentId, the same key and type
        // CommentPresenter.loadComment uses.
        val requestParams = Bundle()
        requestParams.putLong("CommentId", id)

        subscribe(forumApi.observeComment(context, requestParams),
            object : NetworkObserver<Comment>() {
                public override fun onSuccess(commentResponse: Comment) {
                    // Throws ClassCastException unless the returned Comment is a CommentItem; it
                    // is shown at position 0.
                    view?.showMedia(commentResponse as CommentItem, 0)
                }

                public override fun onError(err: ErrorEntity) {
                    view?.handleError(err)
                }
            }
        )
    }

    /**
     * Fetches only the first page of up to 50 replies. ParentResType is 1 for a POST parent and 2
     * for any other item type, so a COMMENT parent sends 2.
     */
    fun loadCommentList(mediaData: CommentItem) {
        val requestParams = Bundle()
        requestParams.putLong("ParentResId", mediaData.id)
        requestParams.putInt("ParentResType", if (mediaData.itemType == TargetType.POST) 1 else 2)
        requestParams.putInt("PageIndex", 1)
        requestParams.putInt("PageSize", 50)

        subscribe(forumApi.getVideoComments(context, requestParams),
            object : NetworkObserver<CommentListResponse>() {
                public override fun onSuccess(commentListResponse: CommentListResponse) {
                    // The response goes to appendComments unchanged; no later page is requested
                    // from here.
                    view?.appendComments(commentListResponse)
                }

                public override fun onError(err: ErrorEntity) {
                    view?.handleError(err)
                }
            }
        )
    }

    override fun deletePost(context: Context, id: Long, mediaType: TargetType) {
    }

}

/*
 * Drives CommentDetailsFragment: it fetches one comment, the comment together with its first page
 * of replies, and later reply pages, and it deletes comments. Each call goes through SocialPostApi
 * and BasePresenter.subscribe. Load failures from all three loaders reach the view's onLoadError.
 * The updateMode a caller passes comes back unchanged with the result, so the fragment decides how
 * to merge it. Deletion reports through a Toast and, on success, through onCommentDeleted.
 */
package com.dalneno.android.wefun.module.post.presenter

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import com.dalneno.android.common.mvp.BasePresenter
import com.dalneno.android.common.network.ErrorEntity
import com.dalneno.android.common.network.NetworkObserver
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.Comment
import com.dalneno.android.wefun.comment.CommentListResponse
import com.dalneno.android.wefun.comment.CommentResponse
import com.dalneno.android.wefun.comment.TargetType
import com.dalneno.android.wefun.module.common.ListMode
import com.dalneno.android.wefun.module.post.browse.CommentDetailsFragment
import com.dalneno.android.wefun.net.request.local.SocialPostApi

class CommentPresenter(private val context: Context): BasePresenter<CommentDetailsFragment>(), ActionContract {

    private val commentApi = SocialPostApi()

    fun loadComment(id: Long) {
        val requestParams = Bundle()
        requestParams.putLong("CommentId", id)

        subscribe(commentApi.observeComment(context, requestParams),
            object : NetworkObserver<Comment>() {
                public override fun onSuccess(comment: Comment) {
                    view?.onCommentLoaded(comment)
                }

                public override fun onError(err: ErrorEntity) {
                    view?.onLoadError(err)
                }
            }
        )
    }

    /**
     * Fetches the comment detail with page 1 of its replies, ten per page. The id is sent both as
     * CommentId and as ObjectId, with ObjectType 2, the same value
     * CommentListPresenter.loadCommentList sends for a parent that is not a post.
     */
    fun loadComments(id: Long, sortType: Int, updateMode: ListMode) {
        val requestParams = Bundle()
        requestParams.putLong("CommentId", id)
        requestParams.putLong("ObjectId", id)
        requestParams.putInt("ObjectType", 2)
        requestParams.putInt("SortType", sortType)
        requestParams.putInt("PageIndex", 1)
        requestParams.putInt("PageSize", 10)

        subscribe(commentApi.observeCommentDetail(context, requestParams),
            object : NetworkObserver<CommentResponse>() {
                public override fun onSuccess(commentResponse: CommentResponse) {
                    view?.showCommentResponse(commentResponse, updateMode)
                }

                public override fun onError(err: ErrorEntity) {
                    view?.onLoadError(err)
                }
            }
        )
    }

    /**
     * Unlike loadComments, this sends no CommentId and takes the page from the caller, so it
     * serves the pages after the first. PageSize stays at 10 so that pages line up with the first
     * one.
     */
    fun loadCommentPage(id: Long, page: Int, sortType: Int, updateMode: ListMode) {
        val requestParams = Bundle()
        requestParams.putLong("ObjectId", id)
        requestParams.putInt("ObjectType", 2)
        requestParams.putInt("SortType", sortType)
        requestParams.putInt("PageIndex", page)
        requestParams.putInt("PageSize", 10)

        subscribe(commentApi.getCommentList(context, requestParams),
            object : NetworkObserver<CommentListResponse>() {
                public override fun onSuccess(commentListResponse: CommentListResponse) {
                    view?.showCommentList(commentListResponse, updateMode)
                }

                public override fun onError(err: ErrorEntity) {
                    view?.onLoadError(err)
                }
            }
        )
    }

    /**
     * Acts only on TargetType.COMMENT; any other mediaType builds an empty Bundle and sends
     * nothing. The context parameter shadows the constructor's context, so the request and the
     * Toasts use the caller's context.
     */
    public override fun deletePost(context: Context, id: Long, mediaType: TargetType) {
        val requestParams = Bundle()

        if (mediaType == TargetType.COMMENT) {
            // The id is sent as a string.
            requestParams.putString("commentid", "$id")

            subscribe(commentApi.deleteComment(context, requestParams),
                object : NetworkObserver<Any>() {
                    public override fun onSuccess(t: Any) {
                        Toast.makeText(context, R.string.comment_delete_success, Toast.LENGTH_SHORT).show()
                        // The view is told only after the server confirms the delete; on failure
                        // it keeps the comment and only the failure Toast shows.
                        view?.onCommentDeleted(id)
                    }
                    public override fun onError(err: ErrorEntity) {
                        Toast.makeText(context, R.string.comment_delete_failed, Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }
    }
}

/*
 * Backs the user's own comment list: it fetches pages of the user's comments from SocialPostApi
 * and deletes single comments, reporting each result to the attached MyCommentFragment. Every
 * request goes through BasePresenter.subscribe with a NetworkObserver whose callbacks reach the
 * view only through view?, so a result that arrives after the view has detached is dropped. Voting
 * is handed to the default in ActionContract.
 */
package com.dalneno.android.wefun.module.my.presenter

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import com.dalneno.android.common.mvp.BasePresenter
import com.dalneno.android.common.network.ErrorEntity
import com.dalneno.android.common.network.NetworkObserver
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.CommentListResponse
import com.dalneno.android.wefun.comment.LikeState
import com.dalneno.android.wefun.comment.TargetType
import com.dalneno.android.wefun.module.common.ListMode
import com.dalneno.android.wefun.module.my.fragment.MyCommentFragment
import com.dalneno.android.wefun.module.post.presenter.ActionContract
import com.dalneno.android.wefun.module.post.presenter.ResourceType
import com.dalneno.android.wefun.module.post.presenter.SubmitState
import com.dalneno.android.wefun.net.request.local.SocialPostApi

class CommentPresenter(private val context: Context) : BasePresenter<MyCommentFragment>(), ActionContract {
    private val repository = SocialPostApi()

    /**
     * The super<ActionContract> qualifier selects the interface's own implementation of vote, so
     * this override adds no behaviour of its own.
     */
    override fun vote(context: Context, id: Long, uid: Long, voteType: LikeState, voteMediaType: ResourceType, voteAction: SubmitState) {
        super<ActionContract>.vote(context, id, uid, voteType, voteMediaType, voteAction)
    }

    /**
     * Each call asks for one page of 10 comments, the page chosen by pageIndex. The mode is not
     * read here; it is handed back to the view with the result so the view can tell which load
     * finished.
     */
    fun loadComments(id:Long,pageIndex: Int, mode: ListMode) {
        val condition = Bundle()
        condition.putInt("PageIndex", pageIndex)
        condition.putInt("PageSize", 10)
        subscribe(repository.getMyComments(context,condition), object : NetworkObserver<CommentListResponse>() {
            override fun onSuccess(listResponse: CommentListResponse) {
                view?.onListLoaded(listResponse, mode)
            }

            override fun onError(err: ErrorEntity) {
                view?.onLoadError(err)
            }
        })
    }

    /**
     * Only TargetType.COMMENT sends a request; any other type returns at once with no toast and no
     * change to the list.
     */
    override fun deletePost(context: Context, id: Long, mediaType: TargetType) {
        val condition = Bundle()
        when(mediaType){
            TargetType.COMMENT->{
                condition.putString("commentid", id.toString())
                // The id travels as a string under "commentid". On success the row is removed
                // locally through removeById, so the list is not reloaded; on failure only a toast
                // is shown and the list keeps the row.
                subscribe(repository.deleteComment(context,condition), object : NetworkObserver<Any>() {
                    override fun onSuccess(result: Any?) {
                        Toast.makeText(context,R.string.comment_delete_success,Toast.LENGTH_SHORT).show()
                        view?.removeById(id)
                    }

                    override fun onError(err: ErrorEntity) {
                        Toast.makeText(context,R.string.comment_delete_failed,Toast.LENGTH_SHORT).show()
                    }
                })
            }
            else -> {}
        }
    }

}

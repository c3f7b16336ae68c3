/*
 * Lists posts for MyLikeFragment and deletes them through SocialPostApi. Pages of 10 are fetched
 * for a given PandaUid, and each result or error is forwarded to the view if it is still attached.
 * Voting is passed straight to the default in ActionContract.
 */
package com.dalneno.android.wefun.module.my.presenter

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import com.dalneno.android.common.mvp.BasePresenter
import com.dalneno.android.common.network.ErrorEntity
import com.dalneno.android.common.network.NetworkObserver
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.LikeState
import com.dalneno.android.wefun.comment.PostListResponse
import com.dalneno.android.wefun.comment.TargetType
import com.dalneno.android.wefun.module.common.ListMode
import com.dalneno.android.wefun.module.my.fragment.MyLikeFragment
import com.dalneno.android.wefun.module.post.presenter.ActionContract
import com.dalneno.android.wefun.module.post.presenter.ResourceType
import com.dalneno.android.wefun.module.post.presenter.SubmitState
import com.dalneno.android.wefun.net.request.local.SocialPostApi

class PostPresenter(private val context: Context) : BasePresenter<MyLikeFragment>(), ActionContract {

    private val repository = SocialPostApi()

    /**
     * The super<ActionContract> qualifier picks the interface's implementation of vote, so calls
     * behave exactly like the contract default.
     */
    override fun vote(context: Context, id: Long, uid: Long, voteType: LikeState, voteMediaType: ResourceType, voteAction: SubmitState) {
        super<ActionContract>.vote(context, id, uid, voteType, voteMediaType, voteAction)
    }

    /**
     * The endpoint is passed into fetchPostList on each call together with PandaUid, PageIndex and
     * a fixed PageSize of 10. The mode only travels through to onPostsLoaded.
     */
    fun loadPosts(pandaUid: Long,pageIndex: Int, mode: ListMode) {
        val condition = Bundle()

        condition.putLong("PandaUid", pandaUid)
        condition.putInt("PageIndex", pageIndex)
        condition.putInt("PageSize", 10)

        val url = "http://social.example/action.ashx/socialpostaction/2011"
        subscribe(repository.fetchPostList(context,condition,url), object : NetworkObserver<PostListResponse>() {
            override fun onSuccess(postListResponse: PostListResponse) {
                view?.onPostsLoaded(postListResponse, mode)
            }

            override fun onError(err: ErrorEntity) {
                view?.onLoadError(err)
            }
        })
    }

    /**
     * The request is the same for every mediaType: the id is always sent as a string under
     * "PostId" as a post deletion.
     */
    override fun deletePost(context: Context, id: Long, mediaType: TargetType) {
        val condition = Bundle()
        condition.putString("PostId", id.toString())

        subscribe(repository.deletePost(context,condition), object : NetworkObserver<Any>() {
            // On success the row is removed locally through removeLike without a reload; on
            // failure only a toast is shown and the list is unchanged.
            override fun onSuccess(result: Any?) {
                Toast.makeText(context,R.string.post_delete_success,Toast.LENGTH_SHORT).show()
                view?.removeLike(id)
            }

            override fun onError(err: ErrorEntity) {
                Toast.makeText(context,R.string.post_delete_failed,Toast.LENGTH_SHORT).show()
            }
        })
    }
}

/*
 * Backs PostDetailsFragment: it loads a post, the post with its first comment page, and further
 * comment pages, and it deletes either the post or one of its comments. Every call builds a
 * Bundle, subscribes a SocialPostApi observable through BasePresenter, and forwards the result to
 * the attached view. Where the caller gives an updateMode, it is passed back with the result. Load
 * errors all go to onLoadError; each delete shows a Toast and, on success, calls onMediaAction.
 */
package com.dalneno.android.wefun.module.post.presenter

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import com.dalneno.android.common.mvp.BasePresenter
import com.dalneno.android.common.network.ErrorEntity
import com.dalneno.android.common.network.NetworkObserver
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.CommentListResponse
import com.dalneno.android.wefun.comment.Post
import com.dalneno.android.wefun.comment.PostResponse
import com.dalneno.android.wefun.comment.TargetType
import com.dalneno.android.wefun.module.common.ListMode
import com.dalneno.android.wefun.module.post.browse.PostDetailsFragment
import com.dalneno.android.wefun.net.request.local.SocialPostApi

class PostPresenter(private val context: Context): BasePresenter<PostDetailsFragment>(), ActionContract {

    private val forumApi = SocialPostApi()

    /**
     * Sends the id as a Long under PostId and returns only the post, without its comments.
     */
    fun loadPost(id: Long) {
        val requestParams = Bundle()
        requestParams.putLong("PostId", id)

        subscribe(forumApi.getPost(context, requestParams),
            object : NetworkObserver<Post>() {
                public override fun onSuccess(post: Post) {
                    view?.onPostUpdate(post)
                }

                public override fun onError(err: ErrorEntity) {
                    view?.onLoadError(err)
                }
            }
        )
    }

    /**
     * Asks for page 1 with ten comments. The id goes both as PostId and as ObjectId, with
     * ObjectType 1, the counterpart of the 2 that CommentPresenter sends for a comment's replies.
     */
    fun loadPostDetail(id: Long, sortType: Int, updateMode: ListMode) {
        val requestParams = Bundle()
        requestParams.putLong("PostId", id)
        requestParams.putLong("ObjectId", id)
        requestParams.putInt("ObjectType", 1)
        requestParams.putInt("SortType", sortType)
        requestParams.putInt("PageIndex", 1)
        requestParams.putInt("PageSize", 10)

        subscribe(forumApi.getPostDetail(context, requestParams),
            object : NetworkObserver<PostResponse>() {
                public override fun onSuccess(postResponse: PostResponse) {
                    view?.updatePostResponse(postResponse, updateMode)
                }

                public override fun onError(err: ErrorEntity) {
                    view?.onLoadError(err)
                }
            }
        )
    }

    /**
     * Takes the page from the caller and omits PostId, so only comments return, e.g. page 2 after
     * loadPostDetail's page 1, with the same PageSize of 10.
     */
    fun loadComments(id: Long, page: Int, sortType: Int, updateMode: ListMode) {
        val requestParams = Bundle()
        requestParams.putLong("ObjectId", id)
        requestParams.putInt("ObjectType", 1)
        requestParams.putInt("SortType", sortType)
        requestParams.putInt("PageIndex", page)
        requestParams.putInt("PageSize", 10)

        subscribe(forumApi.getCommentList(context, requestParams),
            object : NetworkObserver<CommentListResponse>() {
                public override fun onSuccess(commentListResponse: CommentListResponse) {
                    view?.updateCommentList(commentListResponse, updateMode)
                }

                public override fun onError(err: ErrorEntity) {
                    view?.onLoadError(err)
                }
            }
        )
    }

    /**
     * Chooses the api and key by mediaType: POST sends PostId and COMMENT sends lowercase
     * commentid, both as strings, and any other TargetType sends nothing. The context parameter
     * shadows the constructor's context, so the caller's context is used.
     */
    public override fun deletePost(context: Context, id: Long, mediaType: TargetType) {
        if (mediaType == TargetType.POST) {
            val requestParams = Bundle()
            requestParams.putString("PostId", "$id")

            subscribe(forumApi.deletePost(context, requestParams),
                object : NetworkObserver<Any>() {
                    public override fun onSuccess(t: Any) {
                        Toast.makeText(context, R.string.post_delete_success, Toast.LENGTH_SHORT).show()
                        // Passing mediaType back lets the view tell whether the removed id was the
                        // post or one of its comments.
                        view?.onMediaAction(id, mediaType)
                    }
                    // On failure only the Toast shows, and the view keeps the post.
                    public override fun onError(err: ErrorEntity) {
                        Toast.makeText(context, R.string.post_delete_failed, Toast.LENGTH_SHORT).show()
                    }
                }
            )
        } else if (mediaType == TargetType.COMMENT) {
            val requestParams = Bundle()
            requestParams.putString("commentid", "$id")

            subscribe(forumApi.deleteComment(context, requestParams),
                object : NetworkObserver<Any>() {
                    public override fun onSuccess(t: Any) {
                        Toast.makeText(context, R.string.comment_delete_success, Toast.LENGTH_SHORT).show()
                        view?.onMediaAction(id, mediaType)
                    }
                    public override fun onError(err: ErrorEntity) {
                        Toast.makeText(context, R.string.comment_delete_failed, Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }
    }

}

/*
 * Supplies PersonalInfoFragment with a user's posts, a paged post list without an author filter,
 * the user's profile, and post deletion. Post lists come from SocialPostApi.fetchPostList, which
 * receives a different endpoint for each of the two loaders. The profile comes from SocialFeedApi.
 * All requests are subscribed through BasePresenter, and results reach the view only when one is
 * attached.
 */
package com.dalneno.android.wefun.module.post.presenter

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import com.dalneno.android.common.mvp.BasePresenter
import com.dalneno.android.common.network.ErrorEntity
import com.dalneno.android.common.network.NetworkObserver
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.PostListResponse
import com.dalneno.android.wefun.comment.TargetType
import com.dalneno.android.wefun.comment.UserOtherInfo
import com.dalneno.android.wefun.module.common.ListMode
import com.dalneno.android.wefun.module.post.browse.PersonalInfoFragment
import com.dalneno.android.wefun.net.request.local.SocialFeedApi
import com.dalneno.android.wefun.net.request.local.SocialPostApi

public class PostListPresenter(private val context: Context): BasePresenter<PersonalInfoFragment>(), ActionContract {

    private val forumApi: SocialPostApi = SocialPostApi()
    /**
     * Used only by loadUserInfo; every other request goes through forumApi.
     */
    private val userApi: SocialFeedApi = SocialFeedApi()

    /**
     * Filters by author, sending userId as a string under AuthorPandaUids, e.g. 42 becomes "42".
     * PostResType 0 and PageSize 10 match loadPostsPage, so both loaders feed onPostsLoaded with
     * the caller's updateMode.
     */
    fun loadPosts(userId: Long, nextPage: Int, updateMode: ListMode) {
        val requestParams = Bundle()
        requestParams.putString("AuthorPandaUids", "$userId")
        requestParams.putInt("PostResType", 0)
        requestParams.putInt("PageIndex", nextPage)
        requestParams.putInt("PageSize", 10)

        subscribe(forumApi.fetchPostList(context, requestParams, "http://social.example/action.ashx/socialpostaction/2005"),
            object : NetworkObserver<PostListResponse>() {
                public override fun onSuccess(postListResponse: PostListResponse) {
                    view?.onPostsLoaded(postListResponse, updateMode)
                }

                public override fun onError(err: ErrorEntity) {
                    view?.onLoadError(err)
                }
            }
        )
    }

    /**
     * Sends the same request as loadPosts minus the author key, to another endpoint, so only the
     * page index selects which posts come back.
     */
    fun loadPostsPage(nextPage: Int, updateMode: ListMode) {
        val requestParams = Bundle()
        requestParams.putInt("PostResType", 0)
        requestParams.putInt("PageIndex", nextPage)
        requestParams.putInt("PageSize", 10)

        subscribe(forumApi.fetchPostList(context, requestParams, "http://social.example/action.ashx/socialpostaction/2007"),
            object : NetworkObserver<PostListResponse>() {
                public override fun onSuccess(postListResponse: PostListResponse) {
                    view?.onPostsLoaded(postListResponse, updateMode)
                }

                public override fun onError(err: ErrorEntity) {
                    view?.onLoadError(err)
                }
            }
        )
    }

    /**
     * With no userId the Bundle stays empty and the request names no user; otherwise the id goes
     * under uid as a string. An error leaves the view untouched.
     */
    public fun loadUserInfo(userId: Long? = null) {
        val requestParams: Bundle
        if (userId == null) requestParams = Bundle()
        else {
            requestParams = Bundle()
            requestParams.putString("uid", "$userId")
        }

        subscribe(userApi.getUserProfile(context, requestParams),
            object : NetworkObserver<UserOtherInfo>() {
                override fun onSuccess(userOtherInfo: UserOtherInfo) {
                    view?.bindUserInfo(userOtherInfo)
                }

                override fun onError(err: ErrorEntity) {
                }
            }
        )
    }

    /**
     * Ignores mediaType and always deletes through forumApi.deletePost, with PostId sent as a
     * string. On success the Toast is followed by loadUserData with the deleted post's id; on
     * failure only the Toast shows.
     */
    public override fun deletePost(context: Context, id: Long, mediaType: TargetType) {
        val requestParams = Bundle()
        requestParams.putString("PostId", "$id")

        subscribe(forumApi.deletePost(context, requestParams),
            object : NetworkObserver<Any>() {
                public override fun onSuccess(t: Any) {
                    Toast.makeText(context, R.string.post_delete_success, Toast.LENGTH_SHORT).show()
                    view?.loadUserData(id)
                }

                public override fun onError(err: ErrorEntity) {
                    Toast.makeText(context, R.string.post_delete_failed, Toast.LENGTH_SHORT).show()
                }
            }
        )
    }
}

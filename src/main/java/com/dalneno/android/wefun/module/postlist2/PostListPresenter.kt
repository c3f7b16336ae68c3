/*
 * Loads feed pages and deletes posts for a PostListFragment through SocialPostApi. Each call packs
 * its parameters into a Bundle, subscribes to the request through BasePresenter's subscribe and
 * sends the outcome to the attached view. Every callback goes through view?, so a result that
 * arrives while no view is attached is dropped. The LoadType given to loadPosts is handed back
 * unchanged to showPosts, so the view knows how to apply the page.
 */
package com.dalneno.android.wefun.module.postlist2

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import com.dalneno.android.common.mvp.BasePresenter
import com.dalneno.android.common.network.ErrorEntity
import com.dalneno.android.common.network.NetworkObserver
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.post.presenter.ActionContract
import com.dalneno.android.wefun.module.home.fragment.PostListFragment
import com.dalneno.android.wefun.comment.FeedType
import com.dalneno.android.wefun.comment.PostListResponse
import com.dalneno.android.wefun.comment.TargetType
import com.dalneno.android.wefun.net.request.local.SocialPostApi

class PostListPresenter(private val context: Context) : BasePresenter<PostListFragment>(), ActionContract {

    private val repository = SocialPostApi()

    fun loadPosts(type: FeedType, pageIndex: Int, mode: LoadType, maxPubTimeStamp: Long = 0L) {
        val bundle = Bundle()
        bundle.putInt("PageIndex", pageIndex)
        // The page size is always 10.
        bundle.putInt("PageSize", 10)
        val request = when (type) {
            // The recommend feed sends only the paging values, with no type code and no timestamp.
            FeedType.TYPE_RECOMMEND -> repository.getRecommendPosts(context, bundle)
            else -> {
                bundle.putInt("PostResType", type.code)
                // MaxPubTimeStamp is sent only after page 1 and only when it is nonzero. Page 2
                // with 1700 sends it, while page 1, or any page with 0, omits it.
                if (pageIndex != 1 && maxPubTimeStamp != 0L) {
                    bundle.putLong("MaxPubTimeStamp", maxPubTimeStamp)
                }
                repository.fetchPostList(context, bundle)
            }
        }
        subscribe(request, object : NetworkObserver<PostListResponse>() {
            override fun onSuccess(postListResponse: PostListResponse) {
                view?.showPosts(postListResponse, mode)
            }

            override fun onError(err: ErrorEntity) {
                view?.showError(err)
            }
        })
    }

    override fun deletePost(context: Context, postId: Long, mediaType: TargetType) {
        val bundle = Bundle()
        // The id is sent as a string.
        bundle.putString("PostId", postId.toString())

        val request = repository.deletePost(context, bundle)

        subscribe(request, object : NetworkObserver<Any?>() {
            override fun onSuccess(result: Any?) {
                // On success the toast is shown and the post is removed from the view by id. On
                // failure only the failure toast appears and the list stays unchanged.
                Toast.makeText(context, R.string.post_delete_success, Toast.LENGTH_SHORT).show()
                view?.removePost(postId)
            }

            override fun onError(err: ErrorEntity) {
                Toast.makeText(context, R.string.post_delete_failed, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Passed through loadPosts to the view. It is separate from the common ListMode enum and has
     * no SWITCH_SORT.
     */
    enum class LoadType { LOAD, REFRESH, LOAD_MORE }
}

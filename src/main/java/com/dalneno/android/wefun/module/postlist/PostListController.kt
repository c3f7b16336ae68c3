/*
 * Keeps a paged list of posts for one feed type and shows it in a RecyclerView through a
 * ProxyAdapter. load works out a page number from the mode and asks the presenter for that page.
 * The caller then hands the reply to onResponse, which clears the loading flag, moves the page
 * counter and inserts the posts. When more pages exist, the footer's show callback starts the next
 * LOAD_MORE. The posts list is shared with the adapter, and the changes made here are followed by
 * notifyDataSetChanged.
 */
package com.dalneno.android.wefun.module.postlist

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.common.util.Logger
import com.dalneno.android.wefun.comment.FeedType
import com.dalneno.android.wefun.comment.Post
import com.dalneno.android.wefun.comment.PostListResponse
import com.dalneno.android.wefun.module.common.adapter.ProxyAdapter
import com.dalneno.android.wefun.module.common.view.CommonFooterView
import com.dalneno.android.wefun.module.common.view.FooterState
import com.dalneno.android.wefun.module.post.adapter.PostListAdapter
import com.dalneno.android.wefun.module.post.bus.PostEvents
import com.dalneno.android.wefun.module.post.presenter.ActionContract
import com.dalneno.android.wefun.module.postlist2.PostListPresenter
import com.dalneno.android.wefun.util2.ListUtils
import io.reactivex.disposables.CompositeDisposable

class PostListController(val context: Context, private val postType: FeedType, val presenter: PostListPresenter, compositeDisposable: CompositeDisposable) : ListController {

    /**
     * The same list object is passed to PostListAdapter and to both PostEvents subscriptions.
     */
    private val posts: ArrayList<Post> = ArrayList()
    /**
     * Set by load and cleared by onResponse or resetLoading. While it is set, load does nothing,
     * so repeated footer callbacks send only one request.
     */
    private var loading: Boolean = false
    /**
     * Takes the time field of the first post in a non-empty page-1 LOAD reply and is sent with
     * every request past page 1. It stays 0 until then.
     */
    private var lastPostId: Long = 0
    private var page = 1
    private val footer by lazy{ CommonFooterView(context) }
    private val proxyAdapter by lazy { ProxyAdapter(PostListAdapter(context, posts, presenter as ActionContract)) }

    /**
     * Reading proxyAdapter here builds the lazy adapter when the controller is constructed.
     */
    init{
        PostEvents.subscribePostListUpdate(compositeDisposable, posts, proxyAdapter)
        PostEvents.subscribePostDelete(compositeDisposable, posts, proxyAdapter) { }
    }

    override fun getAdapter(): ProxyAdapter {
        return proxyAdapter
    }

    override fun resetLoading() {
        loading = false
    }

    override fun load(mode: PostListPresenter.LoadType) {
        if (loading) {
            return
        }
        loading = true
        val pageNumber = pageFor(mode)
        Logger.debug("load() $postType $pageNumber $mode")
        if (pageNumber == 1) {
            // 请求第一页时, 不传递lastPostId
            presenter.loadPosts(postType, pageNumber, mode)
        } else {
            // 页码大于1时, 传递lastPostId
            presenter.loadPosts(postType, pageNumber, mode, lastPostId)
        }
    }

    override fun onResponse(postListResponse: PostListResponse, mode: PostListPresenter.LoadType, listView: RecyclerView) {
        loading = false
        // Example: with page 1, a LOAD reply whose first post has time T sets lastPostId to T. An
        // empty reply leaves it unchanged.
        if (mode == PostListPresenter.LoadType.LOAD && page == 1 && postListResponse.posts.size > 0) {
            lastPostId = postListResponse.posts[0].time
        }
        // Only LOAD_MORE advances page, to the page it loaded: a REFRESH asks for page 1 and keeps
        // the pages already listed below the new posts.
        if (mode == PostListPresenter.LoadType.LOAD_MORE) {
            page++
        }
        when (mode) {
            PostListPresenter.LoadType.LOAD -> {
                insertPosts(postListResponse.posts, postListResponse.hasNext(), false)
            }
            PostListPresenter.LoadType.REFRESH -> {
                insertPosts(postListResponse.posts, postListResponse.hasNext(), true)
                listView.scrollToPosition(0)
            }
            else -> {
                footer.showType = FooterState.LOADED
                // The footer shows LOADED first, and the posts are appended and the footer rebuilt
                // 500 ms later.
                footer.postDelayed({
                    insertPosts(postListResponse.posts, postListResponse.hasNext(), false)
                }, 500)
            }
        }
    }

    private fun insertPosts(list: ArrayList<Post>, hasNext: Boolean, isRefresh: Boolean) {
        if (isRefresh) {
            // 当是refresh的时候, 对原始posts和新的list做一次差异判断, 结果塞到top
            posts.addAll(0, ListUtils.difference(list, posts))
        } else {
            posts.addAll(list)
        }
        proxyAdapter.notifyDataSetChanged()
        updateFooter(proxyAdapter, hasNext)
    }

    private fun updateFooter(adapter: ProxyAdapter, hasNext: Boolean) {
        // Removing the footer first keeps the single footer view from being added twice. With more
        // pages, the footer is always shown and its appearance starts LOAD_MORE. Otherwise it is
        // shown only under a non-empty list and reports that all data is shown.
        adapter.removeFooter(footer)
        if (hasNext) {
            footer.onShowCallback = {
                footer.showType = FooterState.LOADING
                load(PostListPresenter.LoadType.LOAD_MORE)
            }
            adapter.addFooter(footer)
        } else {
            footer.onShowCallback = {
                footer.showType = FooterState.SHOWED_ALL_DATA
            }
            if (posts.size > 0) {
                adapter.addFooter(footer)
            }
        }
    }

    override fun removePost(postId: Long) {
        // Removes every post with this id through the iterator, so the list is not changed under a
        // running loop. The adapter is notified even when nothing matched.
        val iterator = posts.iterator()
        while (iterator.hasNext()) {
            val post = iterator.next()
            if (post.id == postId) {
                iterator.remove()
            }
        }
        proxyAdapter.notifyDataSetChanged()
    }

    override fun isEmpty(): Boolean {
        return posts.size == 0
    }

    /**
     * Example with page 3: LOAD asks for page 3 and REFRESH for page 1. LOAD_MORE asks for page 4,
     * or for page 3 if the list is empty.
     */
    private fun pageFor(mode: PostListPresenter.LoadType): Int {
        var p = 1
        when (mode) {
            PostListPresenter.LoadType.LOAD -> {
                // 正常请求列表数据
                p = page
            }
            PostListPresenter.LoadType.REFRESH -> {
                // 刷新时强制请求第一页
                p = 1
            }
            PostListPresenter.LoadType.LOAD_MORE -> {
                // 加载更多时根据现有list数量决定
                p = if (posts.size == 0) page else page + 1
            }
        }
        return p
    }
}

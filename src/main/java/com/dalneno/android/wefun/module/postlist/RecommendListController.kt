/*
 * Runs the recommended feed, keeping its page index and last auto-reset time in preferences
 * through PrefValue, so both outlast the controller. Each load asks the presenter for one page. If
 * more than 12 hours have passed since the last reset, it asks for page 1 instead and marks the
 * request as resetting. onResponse replaces the list for LOAD and REFRESH and appends it for
 * LOAD_MORE, then derives pageIndex and resetting from hasNext. When the server has no next page,
 * resetting makes the next request start again from page 1 rather than ending the list.
 */
package com.dalneno.android.wefun.module.postlist

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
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
import com.dalneno.android.wefun.prefs.PrefValue
import io.reactivex.disposables.CompositeDisposable

class RecommendListController(val context: Context, val presenter: PostListPresenter, compositeDisposable: CompositeDisposable) : ListController {
    /**
     * Set by shouldAutoReset on each load. onResponse records a new reset time only while it is
     * true, and then clears it.
     */
    private var autoReset = false
    private var resetting = false
    private val posts: ArrayList<Post> = arrayListOf()
    private var loading: Boolean = false
    /**
     * Read from and written to preferences on every access. A value of 0 means no time is stored.
     */
    private var lastResetTime: Long
        get() = PrefValue("KEY_HOME_RECOMMEND_LAST_AUTO_RESET_PAGE_TIME", 0L).value
        set(value) {
            PrefValue("KEY_HOME_RECOMMEND_LAST_AUTO_RESET_PAGE_TIME", 0L).value = value
        }
    /**
     * Stored in preferences under a key built from the recommend tag and defaults to 1, so paging
     * resumes after the controller is rebuilt.
     */
    private var pageIndex: Int
        get() = PrefValue(FeedType.TYPE_RECOMMEND.tag + "_page_index", 1).value
        set(value) {
            PrefValue(FeedType.TYPE_RECOMMEND.tag + "_page_index", 1).value = value
        }
    private val footer by lazy{ CommonFooterView(context) }
    private val proxyAdapter by lazy { ProxyAdapter(PostListAdapter(context, posts, presenter as ActionContract)) }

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
        var pageNumber = pageFor(mode)
        // An auto reset overrides the page from pageFor and marks the request as resetting.
        if (shouldAutoReset()) {
            resetting = true
            pageNumber = 1
        }
        presenter.loadPosts(FeedType.TYPE_RECOMMEND, pageNumber, mode)
    }

    override fun onResponse(postListResponse: PostListResponse, mode: PostListPresenter.LoadType, listView: RecyclerView) {
        loading = false
        if (resetting) {
            pageIndex = 1
            if(autoReset){
                lastResetTime = System.currentTimeMillis()
                autoReset = false
            }
        } else {
            // Example: with pageIndex 3 and posts listed, LOAD_MORE asks for page 4, and a
            // non-empty reply with a next page makes pageIndex 4. LOAD never advances it.
            if (postListResponse.hasNext() && postListResponse.posts.size > 0) {
                if (mode == PostListPresenter.LoadType.REFRESH || mode == PostListPresenter.LoadType.LOAD_MORE) {
                    pageIndex++
                }
            }
        }
        // A single-page feed never wraps. Otherwise, a reply with no next page sets resetting, so
        // the next REFRESH or LOAD_MORE asks for page 1.
        if (pageIndex == 1 && !postListResponse.hasNext()) {
            resetting = false
        } else {
            resetting = !postListResponse.hasNext()
        }
        // An empty LOAD into an empty list from a saved page past 1 goes back to page 1 and loads
        // again. loading was cleared above, so this call is not blocked, and the return skips
        // showing the empty reply.
        if(mode == PostListPresenter.LoadType.LOAD && resetting && pageIndex != 1 && posts.size == 0 && postListResponse.posts.size == 0){
            pageIndex = 1
            load(PostListPresenter.LoadType.LOAD)
            return
        }
        // An empty REFRESH past page 1 asks for page 1 again, while the empty reply is still
        // rendered below.
        if(mode == PostListPresenter.LoadType.REFRESH && resetting && pageIndex != 1 && postListResponse.posts.size == 0){
            load(PostListPresenter.LoadType.REFRESH)
        }
        when (mode) {
            PostListPresenter.LoadType.LOAD_MORE -> {
                footer.showType = FooterState.LOADED
                footer.postDelayed({
                    insertPosts(postListResponse.posts, postListResponse.hasNext())
                }, 500)
            }
            else -> {
                posts.clear()
                insertPosts(postListResponse.posts, postListResponse.hasNext())
                listView.scrollToPosition(0)
            }
        }
        // Starts the 12-hour clock when the list first holds posts and no reset time is stored.
        if (!isEmpty() && lastResetTime == 0L) {
            lastResetTime = System.currentTimeMillis();
        }
    }

    private fun insertPosts(list: ArrayList<Post>, hasNext: Boolean) {
        posts.addAll(list)
        proxyAdapter.notifyDataSetChanged()
        updateFooter(proxyAdapter, hasNext)
    }

    private fun updateFooter(adapter: ProxyAdapter, hasNext: Boolean) {
        adapter.removeFooter(footer)
        // While resetting, the footer keeps its loading callback, so scrolling past the last page
        // starts again from page 1.
        if (!hasNext && !resetting) {
            footer.onShowCallback = {
                footer.showType = FooterState.SHOWED_ALL_DATA
            }
            if (posts.size > 0) {
                adapter.addFooter(footer)
            }
        } else {
            footer.onShowCallback = {
                footer.showType = FooterState.LOADING
                load(PostListPresenter.LoadType.LOAD_MORE)
            }
            adapter.addFooter(footer)
        }
    }

    override fun removePost(postId: Long) {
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

    // 距离上次重置超过12小时则从第一页重新开始
    private fun shouldAutoReset(): Boolean {
        // Example: a stored time of 0 makes the difference far larger than 43200000, so the load
        // is an auto reset.
        autoReset = System.currentTimeMillis() - lastResetTime > 43200000L
        return autoReset;
    }

    private fun pageFor(mode: PostListPresenter.LoadType): Int {
        var p = 1
        when (mode) {
            PostListPresenter.LoadType.LOAD -> {
                // 正常请求列表数据
                p = pageIndex
            }
            PostListPresenter.LoadType.REFRESH, PostListPresenter.LoadType.LOAD_MORE -> {
                // 重置中请求第一页, 否则根据现有list数量决定
                p = if (resetting) 1 else if (posts.size == 0) pageIndex else pageIndex + 1
            }
        }
        return p
    }
}

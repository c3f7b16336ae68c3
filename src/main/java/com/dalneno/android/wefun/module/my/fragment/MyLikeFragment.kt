/*
 * Shows a paged list of posts for the user passed in the fragment arguments, with tip views for
 * the loading, empty and offline states. loadData starts a first-page request through the
 * PostPresenter, and onPostsLoaded and onLoadError receive the outcome and clear the isLoading
 * flag that requestPosts sets. A list footer asks for the next page when it is shown. PostEvents
 * subscriptions keep the shared posts list and the adapter in step with updates and deletions.
 */
package com.dalneno.android.wefun.module.my.fragment

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.common.mvp.BaseFragment
import com.dalneno.android.common.mvp.MvpPresenter
import com.dalneno.android.common.network.ErrorEntity
import com.dalneno.android.common.util.DeviceInfo
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.Post
import com.dalneno.android.wefun.comment.PostListResponse
import com.dalneno.android.wefun.comment.SimpleUser
import com.dalneno.android.wefun.module.common.ListMode
import com.dalneno.android.wefun.module.common.adapter.ProxyAdapter
import com.dalneno.android.wefun.module.common.view.CommonFooterView
import com.dalneno.android.wefun.module.common.view.CommonTipsView
import com.dalneno.android.wefun.module.common.view.EmptyViewState
import com.dalneno.android.wefun.module.common.view.FooterState
import com.dalneno.android.wefun.module.my.presenter.PostPresenter
import com.dalneno.android.wefun.module.post.adapter.PostListAdapter
import com.dalneno.android.wefun.module.post.bus.PostEvents
import com.dalneno.android.wefun.module.post.presenter.ActionContract
import com.dalneno.android.wefun.util2.showToast

class MyLikeFragment : BaseFragment() {
    /**
     * Read lazily on first use; the arguments must hold a SimpleUser under "key_user", or the !!
     * throws.
     */
    private val user: SimpleUser by lazy { arguments?.getParcelable<SimpleUser>("key_user")!! }
    private val footer: CommonFooterView by lazy { CommonFooterView(context!!) }
    private lateinit var recyclerView: RecyclerView
    private lateinit var mTipsView: CommonTipsView
    /**
     * Starts at 1 and rises only after a LOAD_MORE response.
     */
    private var page = 1
    /**
     * The same list is handed to PostListAdapter and the PostEvents subscriptions, so it is
     * changed in place and never replaced.
     */
    private val posts = arrayListOf<Post>()
    private var proxyAdapter: ProxyAdapter? = null
    /**
     * Set by requestPosts and cleared by both result callbacks; it blocks overlapping requests,
     * such as a footer showing while the first page is still loading.
     */
    private var isLoading = false

    private var viewCache: HashMap<Int, View>? = null

    override fun createPresenter(): MvpPresenter<*>? {
        return loadDataOnce()
    }


    protected fun loadDataOnce(): PostPresenter {
        return PostPresenter(context!!)
    }


    override fun createContentView(): View {
        return View.inflate(context, R.layout.my_like_fragment, null)
    }

    override fun initView(parent: ViewGroup) {
        val titleView = parent.findViewById<TextView>(R.id.common_top_title_view)
        titleView.text = context!!.getString(R.string.my_like_list)

        parent.findViewById<ImageView>(R.id.common_top_more_btn).visibility = View.GONE
        val backBtn = parent.findViewById<ImageView>(R.id.common_top_back_btn)
        backBtn.setOnClickListener {
            activity!!.finish()
        }


        mTipsView = parent.findViewById(R.id.my_like_tips_view)
        recyclerView = parent.findViewById(R.id.my_like_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        setupAdapter()
    }

    override fun loadData() {
        requestPosts(ListMode.LOAD)
    }

    /**
     * In LOAD mode the network check and loading tip run before the isLoading guard, so a first
     * load hides the list even when a request is already in flight. With no network, no request is
     * made, and the tip's retry calls loadData again.
     */
    private fun requestPosts(mode: ListMode) {
        if (mode == ListMode.LOAD) {
            if (!DeviceInfo.isNetworkAvailable(context)) {
                recyclerView.visibility = View.GONE
                mTipsView.showState(EmptyViewState.CHECK_NETWORK) { loadData() }
                return
            }
            recyclerView.visibility = View.GONE
            mTipsView.showState(EmptyViewState.LOAD_DATA)
        }
        if (isLoading) return
        isLoading = true
        val pageIndex = ListMode.nextPageIndex(mode, page, posts)
        (presenter as PostPresenter?)?.loadPosts(user.userId, pageIndex, mode)
    }

    fun onPostsLoaded(postListResponse: PostListResponse, mode: ListMode) {
        isLoading = false
        // A LOAD keeps page at 1; after two LOAD_MORE responses page is 3.
        if (mode == ListMode.LOAD_MORE) page++
        val adapter = recyclerView.adapter as ProxyAdapter

        // The footer comes off on every response and goes back on only while the response reports
        // hasNext, so the last page leaves no footer.
        adapter.removeFooter(footer)
        if (postListResponse.hasNext) {
            adapter.addFooter(footer)
            // The footer asks for the next page once it becomes visible
            footer.setOnShowCallback {
                footer.setShowType(FooterState.LOADING)
                requestPosts(ListMode.LOAD_MORE)
            }
        }

        appendPosts(adapter, postListResponse.posts)

        // This counts every post gathered so far, not just this response, so an empty later page
        // still keeps the list visible.
        val noData = posts.size == 0
        if (noData) {
            mTipsView.showState(EmptyViewState.NO_DATA)
        } else {
            recyclerView.visibility = View.VISIBLE
            mTipsView.hide()
        }
    }

    fun onLoadError(err: ErrorEntity) {
        isLoading = false
        // When posts are already shown, the list stays as it is and only the toast reports the
        // error.
        if (posts.size == 0) mTipsView.showState(EmptyViewState.CHECK_NETWORK) { loadData() }
        err.message?.let { this.showToast(it) }
    }

    private fun setupAdapter() {
        // The presenter must already exist when initView runs, and the cast to ActionContract must
        // succeed.
        val adapter =
            ProxyAdapter(PostListAdapter(context!!, posts, presenter!! as ActionContract))
        proxyAdapter = adapter
        recyclerView.adapter = adapter

        PostEvents.subscribePostListUpdate(disposables, posts, adapter)
        // Show the empty state when the last post has been removed
        PostEvents.subscribePostDelete(disposables, posts, adapter) {
            if (posts.size == 0) {
                recyclerView.visibility = View.GONE
                mTipsView.showState(EmptyViewState.NO_DATA)
            }
        }
    }

    private fun appendPosts(adapter: ProxyAdapter, list: ArrayList<Post>) {
        posts.addAll(list)
        adapter.notifyDataSetChanged()
    }

    /**
     * This does not edit posts directly; removal is left to the delete subscription set up in
     * setupAdapter, whose callback shows the empty state once no posts remain.
     */
    fun removeLike(id: Long) {
        PostEvents.sendPostDelete(id)
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

}

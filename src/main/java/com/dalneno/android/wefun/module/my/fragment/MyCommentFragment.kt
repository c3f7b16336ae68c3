/*
 * Shows one user's comments as a paged list. The user comes from the "key_user" argument, a
 * CommentPresenter fetches pages, and the presenter reports back through onListLoaded or
 * onLoadError. CommentListAdapter renders the shared items list and is wrapped in a ProxyAdapter
 * so that a CommonFooterView can be attached while more pages exist, and the footer coming into
 * view sends the next LOAD_MORE request. The loading flag and the page counter link each request
 * to its response, while CommonTipsView covers the list during the first load, on failure or when
 * nothing comes back.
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
import com.dalneno.android.wefun.comment.Comment
import com.dalneno.android.wefun.comment.CommentListResponse
import com.dalneno.android.wefun.comment.SimpleUser
import com.dalneno.android.wefun.module.common.ListMode
import com.dalneno.android.wefun.module.common.adapter.ProxyAdapter
import com.dalneno.android.wefun.module.common.view.CommonFooterView
import com.dalneno.android.wefun.module.common.view.CommonTipsView
import com.dalneno.android.wefun.module.common.view.EmptyViewState
import com.dalneno.android.wefun.module.common.view.FooterState
import com.dalneno.android.wefun.module.my.adapter.CommentListAdapter
import com.dalneno.android.wefun.module.my.presenter.CommentPresenter
import com.dalneno.android.wefun.module.post.bus.CommentListItemBinder
import com.dalneno.android.wefun.module.post.presenter.ActionContract
import com.dalneno.android.wefun.util2.showToast

class MyCommentFragment : BaseFragment() {

    /**
     * Read lazily on first use, so the arguments must hold a SimpleUser under "key_user";
     * otherwise !! throws.
     */
    private val user by lazy {
        arguments?.getParcelable<SimpleUser>("key_user")!!
    }
    /**
     * Page counter: it is advanced only when a LOAD_MORE response arrives, and is given with items
     * to ListMode.nextPageIndex to pick the page to request.
     */
    private var page: Int = 1
    /**
     * Backing list shared by reference with CommentListAdapter, so changes made here appear after
     * notifyDataChanged.
     */
    private val items = ArrayList<Comment>()
    /**
     * True while a request is in flight; it is set in load and cleared in both callbacks, so
     * further load calls are dropped until the response or the error returns.
     */
    private var loading: Boolean = false
    private val footer by lazy { CommonFooterView(context!!) }
    private lateinit var mTipsView: CommonTipsView
    private lateinit var recyclerView: RecyclerView
    private var proxyAdapter: ProxyAdapter? = null

    override fun createPresenter(): MvpPresenter<*> {
        return loadDataOnce()
    }

    override fun createContentView(): View {
        return View.inflate(context, R.layout.my_comment_fragment, null)
    }


    override fun initView(parent: ViewGroup) {
        parent.findViewById<TextView>(R.id.common_top_title_view).text =
            context!!.getString(R.string.my_comment_list)
        parent.findViewById<ImageView>(R.id.common_top_more_btn).visibility = View.GONE
        parent.findViewById<ImageView>(R.id.common_top_back_btn).setOnClickListener {
            activity!!.finish()
        }

        mTipsView = parent.findViewById(R.id.my_comment_tips_view)
        recyclerView = parent.findViewById(R.id.my_comment_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        setupAdapter()

    }

    override fun loadData() {
        load(ListMode.LOAD)
    }

    private fun setupAdapter() {
        val adapter: RecyclerView.Adapter<CommentListItemBinder.CommentViewHolder> =
            CommentListAdapter(
                context!!,
                items,
                getPresenter<ActionContract>()!!
            )
        proxyAdapter = ProxyAdapter(adapter)
        recyclerView.adapter = proxyAdapter
    }

    private fun load(mode: ListMode) {
        // An initial load hides the list and shows either a retry prompt when offline, returning
        // without a request, or a loading state before requesting.
        if (mode == ListMode.LOAD) {
            if (!DeviceInfo.isNetworkAvailable(context)) {
                recyclerView.visibility = View.GONE
                mTipsView.showState(EmptyViewState.CHECK_NETWORK) {
                    loadData()
                }
                return
            } else {
                recyclerView.visibility = View.GONE
                mTipsView.showState(EmptyViewState.LOAD_DATA)
            }
        }
        // Checked after the tips update, so a repeated LOAD still shows the loading state but
        // sends no second request.
        if (loading) {
            return
        }
        loading = true
        // This local value goes only to the presenter; the page field is left as is until the
        // response arrives.
        val page = ListMode.nextPageIndex(mode, page, items)
        (getPresenter() as CommentPresenter?)?.loadComments(user.userId, page, mode)
    }

    fun onListLoaded(listResponse: CommentListResponse, mode: ListMode) {

        loading = false
        if (mode == ListMode.LOAD_MORE) {
            page++
        }

        val adapter = recyclerView.adapter as ProxyAdapter
        // The footer is removed first and added again only when hasNext is true, so it never
        // appears twice and is gone after the last page.
        adapter.removeFooter(footer)
        if (listResponse.hasNext) {
            adapter.addFooter(footer)
            // Each time the footer comes into view it switches to its loading look and asks for
            // the next page; the loading flag drops repeats while one is pending.
            footer.setOnShowCallback {
                footer.setShowType(FooterState.LOADING)
                load(ListMode.LOAD_MORE)
            }
        }

        appendItems(adapter, listResponse.list)
        // Checked after appending, so an empty first page shows NO_DATA while the list stays
        // hidden.
        if (items.size == 0) {
            mTipsView.showState(EmptyViewState.NO_DATA)
        } else {
            recyclerView.visibility = View.VISIBLE
            mTipsView.hide()
        }
    }

    fun onLoadError(err: ErrorEntity) {
        loading = false
        // The retry prompt replaces the list only when nothing has loaded yet; with items present
        // they stay visible and only the toast reports the error.
        if (items.size == 0) {
            mTipsView.showState(EmptyViewState.CHECK_NETWORK) {
                loadData()
            }
        }
        err.message?.let { msg ->
            showToast(msg)
        }
    }

    private fun appendItems(adapter: ProxyAdapter, list: ArrayList<Comment>?) {
        // Appends rather than replaces; a null list makes !! throw.
        items.addAll(list!!)
        adapter.notifyDataChanged()
    }

    fun removeById(id: Long) {

        val iterator = items.iterator()
        // The iterator allows removal while walking the list. Every comment whose id matches is
        // dropped.
        while (iterator.hasNext()) {
            val comment = iterator.next()
            if (comment != null && comment.id == id) {
                iterator.remove()
            }
        }
        // The call goes through the ProxyAdapter that wraps the list's adapter, and it does
        // nothing if setupAdapter has not run yet.
        proxyAdapter?.notifyDataChanged()
    }

    /**
     * Builds the presenter that createPresenter returns; it needs an attached context.
     */
    protected fun loadDataOnce(): CommentPresenter {
        return CommentPresenter(context!!)
    }
}

/*
 * Shows one feed's posts inside a pull-to-refresh list and switches an empty-state footer as
 * loading succeeds or fails. Every load goes through the pull-to-refresh handler, which picks a
 * first load or a refresh depending on whether the list is empty. The list data and paging sit in
 * a ListController, built lazily from this fragment's presenter. Results come back through
 * showPosts or showError, which stop the refresh animation and show or hide the tips footer. An
 * RxBus subscription lets HomeFragment's refresh button start a refresh on the page whose type
 * matches.
 */
package com.dalneno.android.wefun.module.home.fragment

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.dalneno.android.common.message.RxBus
import com.dalneno.android.common.mvp.BaseFragment
import com.dalneno.android.common.mvp.MvpPresenter
import com.dalneno.android.common.network.ErrorEntity
import com.dalneno.android.common.util.DeviceInfo
import com.dalneno.android.wefun.AppApplication
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.FeedType
import com.dalneno.android.wefun.comment.PostListResponse
import com.dalneno.android.wefun.module.common.view.CommonTipsView
import com.dalneno.android.wefun.module.common.view.EmptyViewState
import com.dalneno.android.wefun.module.common.view.RefreshHeaderView
import com.dalneno.android.wefun.module.postlist.ListController
import com.dalneno.android.wefun.module.postlist.PostListControllerFactory
import com.dalneno.android.wefun.module.postlist2.PostListPresenter
import com.dalneno.android.wefun.util2.showToast
import com.dalneno.android.wefun.view.ListenedRecyclerView
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler
import `in`.srain.cube.views.ptr.util.PtrLocalDisplay

/**
 * One home pager page listing posts of a single FeedType.
 */
class PostListFragment : BaseFragment() {

    /**
     * Built on first access, which is first in initView; the !! calls throw if context or the
     * presenter is still null at that point.
     */
    private val helper: ListController by lazy {
        PostListControllerFactory.create(context!!, type, (presenter as PostListPresenter?)!!, disposables)
    }

    lateinit private var mListView: ListenedRecyclerView
    lateinit private var mPtrLayout: PtrFrameLayout
    lateinit private var mTipsView: CommonTipsView
    data class RefreshHomePostList(val fragmentType: FeedType)

    /**
     * Missing arguments or a missing key both fall back to TYPE_RECOMMEND.
     */
    private val type: FeedType by lazy {
        arguments?.getParcelable<FeedType>(KEY_POST_TYPE) ?: FeedType.TYPE_RECOMMEND
    }


    override fun createPresenter(): MvpPresenter<out Any> {
        return loadDataOnce()
    }

    /**
     * Builds a fresh presenter on each call; createPresenter uses it as the fragment's presenter.
     */
    protected fun loadDataOnce(): PostListPresenter {
        return PostListPresenter(context!!)
    }


    override fun createContentView(): View {
        return when (type) {

            // Only these three types get the list layout that initView searches for its views.
            FeedType.TYPE_RECOMMEND, FeedType.TYPE_VIDEO, FeedType.TYPE_PIC -> {
                View.inflate(context, R.layout.post_list_fragment, null)
            }
            else -> {
                TextView(context)
            }
        }
    }

    override fun initView(parent: ViewGroup) {

        mListView = parent.findViewById(R.id.post_list_recycler_view)
        mListView.enableListen = true
        mListView.onlyScanFirstLevel = true
        mListView.layoutManager = LinearLayoutManager(context)
        mListView.adapter = helper.getAdapter()

        mTipsView = CommonTipsView(context!!)
        mTipsView.animWhenLoad = false
        mTipsView.setBackgroundResource(R.drawable.post_list_item_background)
        // Both -1 values are MATCH_PARENT, so the tips view fills the list area between the side
        // margins.
        val layoutParams = LinearLayout.LayoutParams(-1, -1)
        layoutParams.leftMargin = context!!.resources.getDimension(R.dimen.post_list_item_margin).toInt()
        layoutParams.rightMargin = context!!.resources.getDimension(R.dimen.post_list_item_margin).toInt()
        mTipsView.layoutParams = layoutParams

        mPtrLayout = parent.findViewById(R.id.post_list_ptr_layout)

        val headerView = RefreshHeaderView(context!!)
        headerView.setPadding(0, PtrLocalDisplay.dp2px(15f), 0, 0)
        mPtrLayout.setHeaderView(headerView)
        mPtrLayout.addPtrUIHandler(headerView)
        mPtrLayout.setPtrHandler(object : PtrHandler {
            override fun onRefreshBegin(frame: PtrFrameLayout?) {
                // An empty list gets a full LOAD; a list with items gets a REFRESH of the existing
                // posts.
                if (helper.isEmpty()) {
                    loadData(PostListPresenter.LoadType.LOAD)
                } else {
                    loadData(PostListPresenter.LoadType.REFRESH)
                }
            }

            override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header)
            }
        })


        // Each page hears every refresh event, and the type check keeps the other pages idle. The
        // subscription goes into disposables so it ends with the fragment.
        disposables.add(RxBus.getInstance().observeType(RefreshHomePostList::class.java)
                .subscribe { t ->
                    if (type == t.fragmentType) {
                        mPtrLayout.autoRefresh()
                    }
                })
    }

    override fun loadData() {
        // The 100 ms delay gives the layout time to settle before autoRefresh, which then runs the
        // same path as a manual pull.
        mPtrLayout.postDelayed({ mPtrLayout.autoRefresh() }, 100)
    }

    companion object {
        const val KEY_POST_TYPE = "post_type"
    }


    override fun onResume() {
        super.onResume()
        // Redraws the adapter's items on return, since their data may have changed while the page
        // was hidden.
        helper.getAdapter().notifyDataChanged()
    }


    private fun loadData(type: PostListPresenter.LoadType) {
        // The footer is removed first so that the add below never attaches it twice.
        helper.getAdapter().removeFooter(mTipsView)
        if (helper.isEmpty()) {
            helper.getAdapter().addFooter(mTipsView)
            // When offline, the network tip shows with a retry action, the refresh animation stops
            // and no request is made.
            if (!DeviceInfo.isNetworkAvailable(context)) {
                mTipsView.showState(EmptyViewState.CHECK_NETWORK) {
                    mPtrLayout.autoRefresh()
                }
                mPtrLayout.refreshComplete()
                return
            }
            mTipsView.showState(EmptyViewState.LOAD_DATA)
        }
        // Reached only with items on screen or with the loading tip shown.
        helper.load(type)
    }


    fun showPosts(postListResponse: PostListResponse, mode: PostListPresenter.LoadType) {
        // The response goes to the controller before the empty check, so the footer reflects the
        // list after the update.
        mPtrLayout.refreshComplete()
        helper.onResponse(postListResponse, mode, mListView)
        helper.getAdapter().removeFooter(mTipsView)
        // A reply that leaves the list empty shows the same retry tip as a network failure.
        if (helper.isEmpty()) {
            helper.getAdapter().addFooter(mTipsView)
            mTipsView.showState(EmptyViewState.CHECK_NETWORK) {
                mPtrLayout.autoRefresh()
            }
        }
    }

    fun showError(err: ErrorEntity) {
        // Clears the controller's loading state before the list is checked and the retry tip is
        // shown.
        helper.resetLoading()
        helper.getAdapter().removeFooter(mTipsView)
        if (helper.isEmpty()) {
            helper.getAdapter().addFooter(mTipsView)
            mTipsView.showState(EmptyViewState.CHECK_NETWORK) {
                mPtrLayout.autoRefresh()
            }
        }

        // Shows a toast only when the error carries a message.
        err.message?.let { showToast(it) }
        mPtrLayout.refreshComplete()
    }

    fun removePost(id: Long) {
        helper.removePost(id)
    }


    /**
     * Logs one event each time a page becomes visible, labelled by its type; other types log
     * nothing.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (isVisibleToUser) {
            when (type) {
                FeedType.TYPE_RECOMMEND -> {
                    AppApplication.instance.logEvent(10000001, "rec")
                }
                FeedType.TYPE_PIC -> {
                    AppApplication.instance.logEvent(10000001, "pic")
                }
                FeedType.TYPE_VIDEO -> {
                    AppApplication.instance.logEvent(10000001, "video")
                }
                else -> {

                }
            }
        }
        super.setUserVisibleHint(isVisibleToUser)
    }


}

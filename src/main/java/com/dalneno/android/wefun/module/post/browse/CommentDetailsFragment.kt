/*
 * Shows one comment and its child comments in a paged list that can be sorted two ways, with a
 * reply bar at the bottom. loadData checks the comment id, then showCommentList(mode) asks
 * CommentPresenter for data. The presenter's results come back through showCommentResponse,
 * showCommentList(response, …), onCommentLoaded, onLoadError and onCommentDeleted. The first list
 * response builds a ProxyAdapter with the comment itself and a sort button as headers; later
 * responses append to the list or replace it. The fields page, sortType, isLoading and the shared
 * comments list carry state between these calls, and PostEvents subscriptions keep the header and
 * list in step with changes made elsewhere.
 */
package com.dalneno.android.wefun.module.post.browse

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.common.mvp.BaseFragment
import com.dalneno.android.common.network.ErrorEntity
import com.dalneno.android.common.util.DeviceInfo
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.Comment
import com.dalneno.android.wefun.comment.CommentListResponse
import com.dalneno.android.wefun.comment.CommentResponse
import com.dalneno.android.wefun.module.common.ListMode
import com.dalneno.android.wefun.module.common.adapter.ProxyAdapter
import com.dalneno.android.wefun.module.common.view.CommonTipsView
import com.dalneno.android.wefun.module.common.view.EmptyViewState
import com.dalneno.android.wefun.module.common.view.FooterState
import com.dalneno.android.wefun.module.common.view.FooterView
import com.dalneno.android.wefun.module.post.adapter.CommentAdapter
import com.dalneno.android.wefun.module.post.bus.CommentListItemBinder
import com.dalneno.android.wefun.module.post.bus.PostEvents
import com.dalneno.android.wefun.module.post.presenter.ActionContract
import com.dalneno.android.wefun.module.post.presenter.CommentPresenter
import com.dalneno.android.wefun.module.post.view.CommentBottomLayout
import com.dalneno.android.wefun.util2.getScreenHeight
import com.dalneno.android.wefun.util2.showToast
import com.dalneno.android.wefun.util2.showToastRes
import io.reactivex.disposables.Disposable

class CommentDetailsFragment : BaseFragment() {

    companion object {
        
        /**
         * Sort codes passed to the presenter as sortType; a SWITCH_SORT load flips between exactly
         * these two.
         */
        private const val SORT_HOT = 4
        private const val SORT_LATEST = 2
    }

    
    private lateinit var mContentView: ViewGroup
    private lateinit var mListView: RecyclerView
    private lateinit var mTipsView: CommonTipsView
    /**
     * A single footer instance is reused, removed and re-added as the list's "has more" state
     * changes, so it is never shown twice.
     */
    private val footer: FooterView by lazy { FooterView(context!!) }
    private lateinit var sortBtn: TextView

    
    private var mAdapter: ProxyAdapter? = null
    /**
     * -1 marks that no id was passed; isCommentInvalid treats it as missing only if no usable
     * parcelled comment exists either.
     */
    private val commentId: Long by lazy { arguments!!.getLong("key_comment_id", -1) }
    /**
     * Position given to scrollToPosition after a first build or a LOAD refresh; Bundle.getInt
     * gives 0 when the key is absent.
     */
    private val jumpToChildCommentIndex: Int by lazy { arguments!!.getInt("jumpToChildCommentIndex") }
    private val isShowOriginalPost: Boolean by lazy { arguments!!.getBoolean("isShowOriginalPost") }
    /**
     * Page last loaded: it rises only after a LOAD_MORE result arrives and goes back to 1 when the
     * sort changes.
     */
    private var page = 1
    private var sortType = SORT_HOT
    /**
     * Set before each request and cleared in both result and error callbacks, so a second request
     * made in between is dropped.
     */
    private var isLoading = false

    private var comment: Comment? = null
    /**
     * The same list instance is handed to CommentAdapter and PostEvents, so it is only changed in
     * place, never reassigned.
     */
    private var comments = ArrayList<Comment>()

    
    /**
     * The handles are kept so that a later setupAdapter run can remove the old subscriptions from
     * disposables before adding new ones.
     */
    private var commentHeaderBinding: Disposable? = null
    private var commentLoadMoreBinding: Disposable? = null

    
    private var emptyTipsBinding: Disposable? = null

    
    private var footerVisibilityBinding: Disposable? = null

    
    override fun createPresenter(): CommentPresenter? {
        return loadDataOnce()
    }

    
    protected fun loadDataOnce(): CommentPresenter? {
        return CommentPresenter(context!!)
    }

    
    override fun createContentView(): View {
        return View.inflate(context, R.layout.comment_details_fragment, null)
    }

    
    override fun initView(parent: ViewGroup) {
        // The comment may arrive ready in the arguments; if it does not, showCommentList fetches
        // it by commentId.
        comment = arguments?.getParcelable("key_comment")

        mContentView = parent.findViewById(R.id.ll_content_layout)

        parent.findViewById<View>(R.id.common_top_back_btn).setOnClickListener { activity!!.finish() }

        parent.findViewById<TextView>(R.id.common_top_title_view).text = getString(R.string.comment_details)

        mListView = parent.findViewById(R.id.comment_details_recycler_view)

        mListView.layoutManager = LinearLayoutManager(context)

        // This tips view is separate from the layout's tips view: it is added as a list footer,
        // half the screen high, for empty or network states inside the list.
        mTipsView = CommonTipsView(context!!)
        mTipsView.setBackgroundColor(Color.WHITE)
        val height = context!!.getScreenHeight() / 2
        mTipsView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The keyboard listener needs the activity, so it is registered only once the activity
        // exists.
        val bottomLayout = requireView().findViewById<CommentBottomLayout>(R.id.cbl_bottom_layout)
        bottomLayout.registerKeyboardListener(activity!!)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val bottomLayout = requireView().findViewById<CommentBottomLayout>(R.id.cbl_bottom_layout)
        // Passes activity results on to the bottom reply layout.
        bottomLayout.forwardActivityResult(requestCode, resultCode, data)
    }

    
    override fun loadData() {
        // A bad id closes the page at once, before any request is made.
        if (isCommentInvalid()) {
            showToastRes(R.string.comment_details_error_null)
            activity!!.finish()
        } else {
            showCommentList(ListMode.LOAD)
        }
    }

    /**
     * 显示评论列表
     *
     * @param mode       当前加载模式（第1页 or 加载更多 or 排序切换）
     */
    private fun showCommentList(mode: ListMode) {
        requireView().findViewById<CommonTipsView>(R.id.comment_details_tips_view).hide()

        // The full-page loading or offline state appears only when nothing can be drawn yet: a
        // first LOAD with no comment. When offline, the retry action calls loadData again.
        if (mode == ListMode.LOAD && comment == null) {
            if (!DeviceInfo.isNetworkAvailable(context)) {
                mContentView.visibility = View.GONE
                requireView().findViewById<CommonTipsView>(R.id.comment_details_tips_view).showState(
                        EmptyViewState.CHECK_NETWORK) { loadData() }
                return
            }

            mContentView.visibility = View.GONE
            requireView().findViewById<CommonTipsView>(R.id.comment_details_tips_view).showState(EmptyViewState.LOAD_DATA)
        }

        // This check comes after the tips update, so a repeated first load still shows its state
        // even when the request is skipped.
        if (isLoading) {
            return
        }

        isLoading = true

        // Switching sort flips the code, starts again from page 1 and redraws the button before
        // the request is made.
        if (mode == ListMode.SWITCH_SORT) {// 切换排序类型
            page = 1
            sortType = if (sortType == SORT_HOT) SORT_LATEST else SORT_HOT
            updateSortButton()
        }
        val loadPage = ListMode.nextPageIndex(mode, page, comments)
        // A load more or sort switch with a known comment fetches only a page. With no comment,
        // loadComments by commentId returns the comment and its list. Otherwise the comment
        // already held is drawn first.
        if ((mode == ListMode.LOAD_MORE || mode == ListMode.SWITCH_SORT) && comment != null) { // 加载更多或切换排序
            (presenter as CommentPresenter?)?.loadCommentPage(comment!!.id, loadPage, sortType,
                    mode)
        } else if (comment == null) { // 初次加载
            (presenter as CommentPresenter?)?.loadComments(commentId, sortType, mode)
        } else { // 刷新列表
            // On a first LOAD the held comment is also fetched by id so that onCommentLoaded can
            // close the page if it is gone.
            if (mode == ListMode.LOAD) {
                (presenter as CommentPresenter?)?.loadComment(comment!!.id)
            }
            // An empty list response lets the header be built from the held comment at once;
            // isShowHint false keeps the "no comment" hint from flashing before the real page
            // arrives.
            val commentListDefaultResponse = CommentListResponse()
            val commentResponse = CommentResponse(comment!!, commentListDefaultResponse)
            showCommentResponse(commentResponse, mode, false)
            (presenter as CommentPresenter?)?.loadCommentPage(comment!!.id, loadPage, sortType,
                    mode)
        }
    }

    fun onCommentLoaded(c: Comment) {
        // A returned id of -1 means the comment no longer exists, so the page closes.
        if (comment != null && c.id == -1L) {
            showToastRes(R.string.comment_details_error_null)
            activity!!.finish()
        }
    }

    /**
     * Replaces the held comment with the server's copy and gives its post and comment ids to the
     * bottom layout so that replies go to it.
     */
    fun showCommentResponse(commentResponse: CommentResponse, mode: ListMode, isShowHint: Boolean = true) {
        comment = commentResponse.comment
        if (comment!!.id == -1L) {
            showToastRes(R.string.comment_details_error_null)
            activity!!.finish()
        }
        (requireView().findViewById<CommentBottomLayout>(R.id.cbl_bottom_layout)).setIds(comment!!.postId, comment!!.id)

        showCommentList(commentResponse.commentListResponse, mode, isShowHint)

        mContentView.visibility = View.VISIBLE
        requireView().findViewById<CommonTipsView>(R.id.comment_details_tips_view).hide()
    }

    /**
     * 显示评论列表
     *
     * @param commentListResponse 评论列表的响应
     * @param mode                当前加载模式（第1页 or 加载更多）
     * @param isShowHint          是否显示【没有更多评论】的提示信息
     */
    fun showCommentList(commentListResponse: CommentListResponse, mode: ListMode, isShowHint: Boolean = true) {
        isLoading = false

        // The first response builds the adapter whatever its mode, so a LOAD_MORE here does not
        // advance page.
        if (mListView.adapter == null) { // 第一次从网络加载完数据，设置列表适配器
            setupAdapter(commentListResponse)
        } else if (mode == ListMode.LOAD_MORE) { // 加载更多
            page++

            footer.setShowType(FooterState.LOADED)
            // With no next page the footer is removed and the load-more callback can no longer
            // fire.
            if (!commentListResponse.hasNext) {
                mAdapter?.removeFooter(footer)
            }

            appendComments(commentListResponse.list)
        } else { // 刷新列表或切换排序
            // A refresh or sort switch replaces the contents. The footer is removed before it may
            // be added again, so it appears at most once.
            comments.clear()
            comments.addAll(commentListResponse.list)

            if (sortType == SORT_HOT) {
                sortBtn.text = getString(R.string.common_hotest)
            } else {
                sortBtn.text = getString(R.string.common_latest)
            }

            mAdapter?.removeFooter(footer)
            if (commentListResponse.hasNext) {
                mAdapter?.addFooter(footer)
                footer.setOnShowCallback {
                    footer.setShowType(FooterState.LOADING)
                    showCommentList(ListMode.LOAD_MORE)
                }
            }

            if (mode == ListMode.LOAD) {
                mListView.scrollToPosition(jumpToChildCommentIndex)
            }

            mAdapter?.notifyDataSetChanged()
        }

        // Runs after every branch, including the first adapter build.
        if (mode == ListMode.SWITCH_SORT) {
            mListView.scrollToPosition(1)
        }

        // The tips footer is removed before the check so that only one copy is ever attached. For
        // example, a refresh returning an empty list leaves the NO_COMMENT footer showing.
        if (isShowHint) {
            mAdapter?.removeFooter(mTipsView)
            if (comments.size == 0) {
                mTipsView.showState(EmptyViewState.NO_COMMENT)
                mAdapter?.addFooter(mTipsView)
            }
        }
    }

    /**
     * 加载评论列表出错时调用
     *
     * @param err 错误信息实体
     */
    fun onLoadError(err: ErrorEntity) {
        isLoading = false

        // A toast appears only when the error has a message; the code check below runs only in
        // that case too.
        if (err.message != null) {
            showToast(err.message!!)

            // this error code closes the page
            if (err.code == 2012001) {
                activity!!.finish()
            }
        }

        // With no comments shown yet: before any adapter exists, the page-level tips view offers a
        // retry; afterwards, the retry appears as a list footer.
        if (comments.size == 0) {
            if (mAdapter == null) {
                requireView().findViewById<CommonTipsView>(R.id.comment_details_tips_view).showState(EmptyViewState.CHECK_NETWORK) {
                    loadData()
                }
                return
            }
            mAdapter?.removeFooter(mTipsView)
            mTipsView.showState(EmptyViewState.CHECK_NETWORK) { loadData() }
            mAdapter?.addFooter(mTipsView)
        }
    }

    /**
     * 校验评论ID有效性
     *
     * @return true表示ID无效，否则表示有效
     */
    private fun isCommentInvalid(): Boolean {
        // Invalid only when both sources fail. For example, commentId -1 with a parcelled comment
        // whose id is 5 is valid, and commentId 7 is valid whatever the parcel holds.
        return commentId == -1L && (comment == null || comment!!.id == -1L)
    }

    private fun setupAdapter(commentListResponse: CommentListResponse) {
        // The list is filled before the adapter is built, so the first draw already has the items.
        comments.clear()
        comments.addAll(commentListResponse.list)

        val actionContract = presenter!! as ActionContract
        val commentAdapter = CommentAdapter(context!!, comments, actionContract)
        mAdapter = ProxyAdapter(commentAdapter)
        mListView.adapter = mAdapter

        // 添加主评论
        val header = createCommentHeaderView()
        // Headers are added in order: the comment first, then the sort bar.
        mAdapter?.addHeader(header)

        // 创建排序按钮
        val sortView = View.inflate(context, R.layout.common_sort_view, null)
        // sortBtn must be assigned here before updateSortButton, which reads it.
        sortBtn = sortView.findViewById<View>(R.id.common_sort_btn) as TextView
        updateSortButton()
        mAdapter?.addHeader(sortView)

        if (sortType == SORT_HOT) {
            sortBtn.text = getString(R.string.common_hotest)
        } else {
            sortBtn.text = getString(R.string.common_latest)
        }
        sortBtn.setOnClickListener { showCommentList(ListMode.SWITCH_SORT) }

        if (commentListResponse.hasNext) {
            mAdapter?.addFooter(footer)
            footer.setOnShowCallback {
                footer.setShowType(FooterState.LOADING)
                showCommentList(ListMode.LOAD_MORE)
            }
        }

        mListView.scrollToPosition(jumpToChildCommentIndex)

        // Old subscriptions are removed before new ones are made, so repeated setup does not stack
        // event handlers on the same views.
        if (commentHeaderBinding != null) {
            disposables.remove(commentHeaderBinding!!)
        }
        if (commentLoadMoreBinding != null) {
            disposables.remove(commentLoadMoreBinding!!)
        }
        commentHeaderBinding = PostEvents.subscribeCommentUpdate(disposables, comment!!,
                header)

        commentLoadMoreBinding = PostEvents.subscribeCommentListUpdate(disposables, comments,
                mAdapter!!)

        if (emptyTipsBinding != null) {
            disposables.remove(emptyTipsBinding!!)
        }
        // When deletions empty the list, the NO_COMMENT footer takes its place.
        emptyTipsBinding = PostEvents.subscribeCommentDelete(disposables, comments,
                mAdapter!!) {
            if (comments.size == 0) {
                mAdapter?.removeFooter(mTipsView)
                mTipsView.showState(EmptyViewState.NO_COMMENT)
                mAdapter?.addFooter(mTipsView)
            }
        }

        if (footerVisibilityBinding != null) {
            disposables.remove(footerVisibilityBinding!!)
        }
        // New comments on this post and comment are added to the list; once it is non-empty, the
        // empty-state footer is dropped.
        footerVisibilityBinding = PostEvents.subscribeCommentAdd(disposables,
                comment!!.postId, comment!!.id, comments, mAdapter!!) {
            if (comments.size > 0) {
                mAdapter?.removeFooter(mTipsView)
            }
        }

    }

    /**
     * 将新加载的评论添加进评论列表中
     *
     * @param list 需要添加的评论列表
     */
    private fun appendComments(list: ArrayList<Comment>) {
        // Appends in place and then refreshes the whole adapter rather than a range.
        comments.addAll(list)
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * 创建评论详情头View
     *
     * @return 新创建的View
     */
    private fun createCommentHeaderView(): View {
        // The header reuses the list item binder, then hides the parent-comment area and expands
        // the text if its expandState is 0. Media is shown only when isShowOriginalPost is set.
        val view = View.inflate(context, R.layout.post_details_item_comment, null)
        val viewHolder = CommentListItemBinder.CommentViewHolder(view)
        CommentListItemBinder.bind(context!!, viewHolder, comment!!, presenter!! as ActionContract)
        viewHolder.myCommentParentContent.removeAllViews()
        viewHolder.myCommentParentContent.visibility = View.GONE
        if (viewHolder.text.expandState == 0) {
            viewHolder.text.expand()
        }
        if (isShowOriginalPost) viewHolder.myCommentMediaItem.visibility = View.VISIBLE else viewHolder.myCommentMediaItem.visibility = View.GONE
        return view
    }


    /**
     * 更新评论排序按钮
     */
    private fun updateSortButton() {
        // Sets text, colour and icon together for the current sort. setCompoundDrawables draws
        // using the drawable's bounds, so the bounds are set from its intrinsic size first.
        if (sortType == SORT_LATEST) {
            sortBtn.text = context!!.getString(R.string.common_latest)
            sortBtn.setTextColor(context!!.resources.getColor(R.color.common_link_color))

            var drawable = context!!.resources.getDrawable(R.drawable.common_sort_by_time_icon)
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            sortBtn.setCompoundDrawables(drawable, null, null, null)
        } else {
            sortBtn.text = context!!.getString(R.string.common_hotest)
            sortBtn.setTextColor(Color.parseColor("#ff5110"))

            var drawable = context!!.resources.getDrawable(R.drawable.common_sort_by_hot_icon)
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            sortBtn.setCompoundDrawables(drawable, null, null, null)
        }
    }

    /**
     * 评论被删除后回调的方法
     *
     * @param commentIds 被删除的评论ID
     */
    fun onCommentDeleted(commentIds: Long) {
        // Broadcasts the deletion so the list subscription drops the item; deleting the comment
        // shown in the header closes the page.
        PostEvents.sendCommentDelete(commentIds)

        if (commentIds == comment!!.id) {
            activity?.finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Resets the bottom layout's toolbar when the view is torn down.
        val layout = requireView().findViewById<CommentBottomLayout>(R.id.cbl_bottom_layout)
        layout.resetToolbar()
    }
}

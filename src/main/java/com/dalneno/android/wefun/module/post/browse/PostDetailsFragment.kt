/*
 * Shows one post with its paginated comment list. The post is either passed in the arguments or
 * loaded by id, and it is rendered as a header view, a sort toggle and a list of comments inside a
 * ProxyAdapter. loadData checks the arguments and calls showLoadState, which picks the presenter
 * request (loadPostDetail, loadPost or loadComments) from the ListMode. updatePostResponse,
 * updateCommentList and onLoadError apply the results and errors. The loading flag, page, sortType
 * and the shared comments list keep these paths in step. The adapter and its event-bus
 * subscriptions are built once, in setupAdapter, on the first response.
 */
package com.dalneno.android.wefun.module.post.browse

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.behavior.BehaviorAnalytics
import com.dalneno.android.common.mvp.BaseFragment
import com.dalneno.android.common.network.ErrorEntity
import com.dalneno.android.common.util.DeviceInfo
import com.dalneno.android.common.util.DisplayUtil
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.Comment
import com.dalneno.android.wefun.comment.CommentListResponse
import com.dalneno.android.wefun.comment.Post
import com.dalneno.android.wefun.comment.PostResponse
import com.dalneno.android.wefun.comment.TargetType
import com.dalneno.android.wefun.module.common.ListMode
import com.dalneno.android.wefun.module.common.adapter.ProxyAdapter
import com.dalneno.android.wefun.module.common.view.CommonFooterView
import com.dalneno.android.wefun.module.common.view.CommonTipsView
import com.dalneno.android.wefun.module.common.view.EmptyViewState
import com.dalneno.android.wefun.module.common.view.FooterState
import com.dalneno.android.wefun.module.post.adapter.ClickableCommentAdapter
import com.dalneno.android.wefun.module.post.bus.PostEvents
import com.dalneno.android.wefun.module.post.bus.PostItemBinder
import com.dalneno.android.wefun.module.post.presenter.ActionContract
import com.dalneno.android.wefun.module.post.presenter.PostPresenter
import com.dalneno.android.wefun.module.post.view.CommentBottomLayout
import com.dalneno.android.wefun.util2.getScreenHeight
import com.dalneno.android.wefun.util2.showToast
import com.dalneno.android.wefun.util2.showToastRes
import io.reactivex.disposables.Disposable

class PostDetailsFragment : BaseFragment() {

    /**
     * SORT_HOT and SORT_LATEST are the sort values sent to the presenter. NO_ID is the default
     * when no post id argument exists, and it is also the id that marks a post as invalid.
     */
    private companion object {
        private const val SORT_HOT = 4
        private const val SORT_LATEST = 2
        private const val NO_ID = -1L
    }

    /**
     * arguments!! throws if the fragment has no arguments bundle. A missing key yields NO_ID.
     */
    private val postId: Long by lazy { arguments!!.getLong("key_post_id", NO_ID) }
    /**
     * A single footer instance is reused for every page, so it is removed before it is added
     * again.
     */
    private val footer: CommonFooterView by lazy { CommonFooterView(requireContext()) }
    /**
     * Bundle.getInt returns 0 when the key is absent, so the list then scrolls to position 0.
     */
    private val jumpToCommentIndex: Int by lazy { arguments!!.getInt("jumpToCommentIndex") }
    private lateinit var listView: RecyclerView
    /**
     * This stays null until the first response reaches setupAdapter. onLoadError uses that null to
     * choose a full-page error over an in-list one.
     */
    private var adapter: ProxyAdapter? = null
    private var post: Post? = null
    private lateinit var contentView: ViewGroup
    private lateinit var tipsView: CommonTipsView
    private lateinit var sortBtn: TextView
    /**
     * Each subscription is kept so setupAdapter can remove the earlier one from disposables before
     * subscribing again. loadMoreSubscription holds the comment-delete subscription.
     */
    private var headerSubscription: Disposable? = null
    private var commentSubscription: Disposable? = null
    private var loadMoreSubscription: Disposable? = null
    private var postSubscription: Disposable? = null
    /**
     * This blocks overlapping requests. It is set in showLoadState and cleared only by
     * updateCommentList and onLoadError.
     */
    private var loading = false
    /**
     * Holds the number of the last page loaded. A sort switch resets it to 1, and each LOAD_MORE
     * result raises it by one.
     */
    private var page = 1
    private var sortType = SORT_HOT // comment list sort type.
    /**
     * The same list instance is shared with ClickableCommentAdapter and the PostEvents
     * subscriptions. It is only changed in place and never reassigned.
     */
    private val comments = ArrayList<Comment>()

    override fun createPresenter(): PostPresenter = PostPresenter(requireContext())

    override fun createContentView(): View {
        return View.inflate(requireContext(), R.layout.post_details_fragment, null)
    }

    override fun initView(parent: ViewGroup) {
        // May be null, in which case the post is fetched by postId.
        post = arguments?.getParcelable("key_post") as Post?

        contentView = parent.findViewById(R.id.ll_content_layout)
        // bind top menu and other events.
        requireView().findViewById<ImageView>(R.id.common_top_back_btn).setOnClickListener {
            requireActivity().finish()
        }
        requireView().findViewById<TextView>(R.id.common_top_title_view).let {
            it.text = getString(R.string.post_details)
        }

        // bind list.
        listView = parent.findViewById(R.id.post_details_recycler_view)
        listView.layoutManager = LinearLayoutManager(context)

        // create tips view
        tipsView = CommonTipsView(requireContext()).apply {
            setBackgroundColor(Color.WHITE)
            // Half the screen height leaves room for the empty or error message below the headers.
            val height = requireContext().getScreenHeight() / 2
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Needs the activity, so it runs once the activity exists rather than in initView.
        requireView().findViewById<CommentBottomLayout>(R.id.cbl_bottom_layout).registerKeyboardListener(requireActivity())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Activity results are passed on so the bottom comment layout receives them.
        requireView().findViewById<CommentBottomLayout>(R.id.cbl_bottom_layout).forwardActivityResult(requestCode, resultCode, data)
    }

    /**
     * Also serves as the retry action for both tips views.
     */
    override fun loadData() {
        // Closes the screen when there is neither a usable id nor a usable post.
        if (isInvalidPost()) {
            showToastRes(R.string.post_details_error_null)
            requireActivity().finish()
            return
        }
        showLoadState(ListMode.LOAD)
        // Prefers the passed-in post's id over the argument id for the analytics start record.
        if (post != null && post!!.id > 0) {
            BehaviorAnalytics.recordStart(context, post!!.id)
        } else if (postId > 0) {
            BehaviorAnalytics.recordStart(context, postId)
        }
    }

    /**
     * Routes a request by mode. LOAD_MORE and SWITCH_SORT with a known post fetch comments only.
     * LOAD with no post fetches the post detail by id. LOAD with a post renders it at once and
     * then fetches comments.
     */
    private fun showLoadState(mode: ListMode) {
        requireView().findViewById<CommonTipsView>(R.id.post_details_tips_view).hide()

        // The full-page tips view is used only on the first load with no post, because with a post
        // the header can be shown right away.
        if (mode == ListMode.LOAD && post == null) {
            if (!DeviceInfo.isNetworkAvailable(context)) {
                contentView.visibility = View.GONE
                requireView().findViewById<CommonTipsView>(R.id.post_details_tips_view).showState(EmptyViewState.CHECK_NETWORK) {
                    loadData()
                }
                return
            }

            contentView.visibility = View.GONE
            requireView().findViewById<CommonTipsView>(R.id.post_details_tips_view).showState(EmptyViewState.LOAD_DATA)
        }
        if (loading) {
            return
        }
        loading = true
        // Flips the sort and restarts at page 1. For example, SORT_HOT (4) becomes SORT_LATEST
        // (2), and the button is restyled before the request goes out.
        if (mode == ListMode.SWITCH_SORT) {
            page = 1
            sortType = if (sortType == SORT_HOT) SORT_LATEST else SORT_HOT
            updateSortButton()
        }
        // ListMode computes the page to request from the mode, the current page and the comments
        // already held.
        val requestPage = ListMode.nextPageIndex(mode, page, comments)
        if (mode == ListMode.LOAD_MORE || mode == ListMode.SWITCH_SORT) {
            if (null != post) {
                (presenter as PostPresenter?)?.loadComments(post!!.id, requestPage, sortType, mode)
                return
            }
        }
        // With no post, one call loads the post by id. Otherwise the known post is drawn at once
        // with an empty comment response. updateTips is false, so no "no comments" tip appears
        // before the real comments arrive.
        if (null == post) {
            (presenter as PostPresenter?)?.loadPostDetail(postId, sortType, mode)
        } else {
            // Only the first load refreshes the post itself. Later modes reuse the post already
            // held.
            if (mode == ListMode.LOAD) {
                (presenter as PostPresenter?)?.loadPost(post!!.id)
            }
            updatePostResponse(PostResponse(post!!, CommentListResponse()), mode, false)
            (presenter as PostPresenter?)?.loadComments(post!!.id, requestPage, sortType, mode)
        }
    }

    /**
     * Closes the screen when a refreshed post comes back with NO_ID while a post is being shown.
     */
    fun onPostUpdate(p: Post) {
        if (post != null && p.id == NO_ID) {
            showToastRes(R.string.post_details_error_null)
            requireActivity().finish()
        }
    }

    /**
     * Replaces the held post, reveals the content, hides the full-page tips and binds the bottom
     * comment layout to the post id.
     */
    fun updatePostResponse(postResponse: PostResponse, mode: ListMode, updateTips: Boolean = true) {
        post = postResponse.post
        if (post!!.id == NO_ID) {
            showToastRes(R.string.post_details_error_null)
            requireActivity().finish()
        }
        updateCommentList(postResponse.commentListResponse, mode, updateTips)
        contentView.visibility = View.VISIBLE
        requireView().findViewById<CommonTipsView>(R.id.post_details_tips_view).hide()
        post?.let {
            requireView().findViewById<CommentBottomLayout>(R.id.cbl_bottom_layout).setIds(it.id)
        }
    }

    /**
     * The first response builds the adapter. A LOAD_MORE result appends a page. Any other mode
     * replaces the whole list. Afterwards, when updateTips is true, an empty list shows the "no
     * comments" tip as a footer.
     */
    fun updateCommentList(commentListResponse: CommentListResponse, mode: ListMode, updateTips: Boolean = true) {
        loading = false
        if (listView.adapter == null) {
            setupAdapter(commentListResponse)
        } else if (mode == ListMode.LOAD_MORE) {
            // For example, after the first page, page goes from 1 to 2 when the next page arrives.
            page++
            footer.setShowType(FooterState.LOADED)
            // When no further page exists, the footer is removed, so scrolling no longer triggers
            // loading.
            if (!commentListResponse.hasNext) {
                adapter?.removeFooter(footer)
            }
            appendComments(commentListResponse.list)
        } else {
            comments.clear()
            comments.addAll(commentListResponse.list)
            sortBtn.text = getString(if (sortType == SORT_HOT) R.string.common_hotest else R.string.common_latest)
            // Removing before adding keeps the footer from being attached twice.
            adapter?.removeFooter(footer)
            if (commentListResponse.hasNext) {
                adapter?.addFooter(footer)
                // Showing the footer starts the next page load.
                footer.setOnShowCallback {
                    footer.setShowType(FooterState.LOADING)
                    showLoadState(ListMode.LOAD_MORE)
                }
            }
            // Only the first load jumps to the requested comment. A sort switch keeps the current
            // position.
            if (mode == ListMode.LOAD) {
                listView.scrollToPosition(jumpToCommentIndex)
            }
            adapter?.notifyDataSetChanged()
        }
        // The tips footer is always removed first, so it is attached at most once.
        if (updateTips) {
            adapter?.removeFooter(tipsView)
            if (comments.size == 0) {
                tipsView.showMessage(EmptyViewState.NO_COMMENT, getString(R.string.tips_new_post))
                adapter?.addFooter(tipsView)
            }
        }
    }

    /**
     * Clears loading so a later attempt can run. The two listed error codes close the screen, but
     * only when the error carries a message.
     */
    fun onLoadError(err: ErrorEntity) {
        loading = false
        err.message?.let {
            showToast(it)
            if (err.code == 2006001 || err.code == 2006002) {
                requireActivity().finish()
            }
        }
        // Errors only show a tip when no comments are on screen. Before the adapter exists a
        // full-page retry is shown; after that, the retry goes in as a list footer.
        if (comments.isEmpty()) {
            if (adapter == null) {
                requireView().findViewById<CommonTipsView>(R.id.post_details_tips_view).showState(EmptyViewState.CHECK_NETWORK) {
                    loadData()
                }
                return
            }
            adapter?.removeFooter(tipsView)
            tipsView.showState(EmptyViewState.CHECK_NETWORK) { loadData() }
            adapter?.addFooter(tipsView)
        }
    }

    /**
     * Invalid only if the argument id is NO_ID and the post is absent or also NO_ID. For example,
     * postId 5 with a null post is valid.
     */
    private fun isInvalidPost() = postId == NO_ID && (post == null || post?.id == NO_ID)

    /**
     * Runs once, on the first response, and needs post to be non-null. It adds the post header,
     * then the sort header, then the paging footer if more pages exist, and registers the event
     * subscriptions.
     */
    private fun setupAdapter(response: CommentListResponse) {
        comments.clear()
        comments.addAll(response.list)

        // ProxyAdapter wraps the comment adapter so headers and footers can be added around the
        // comments.
        adapter = ProxyAdapter(ClickableCommentAdapter(requireContext(), comments, presenter as ActionContract))
        listView.adapter = adapter
        val view = createHeaderView()
        adapter?.addHeader(view)
        val sortView = View.inflate(requireContext(), R.layout.common_sort_view, null)
        sortBtn = sortView.findViewById(R.id.common_sort_btn)
        updateSortButton()
        adapter?.addHeader(sortView)
        sortBtn.text = getString(if (sortType == SORT_HOT) R.string.common_hotest else R.string.common_latest)
        sortBtn.setOnClickListener { showLoadState(ListMode.SWITCH_SORT) }
        if (response.hasNext) {
            adapter?.addFooter(footer)
            footer.setOnShowCallback {
                footer.setShowType(FooterState.LOADING)
                showLoadState(ListMode.LOAD_MORE)
            }
        }
        listView.scrollToPosition(jumpToCommentIndex)
        // monitor post update
        headerSubscription?.let { disposables.remove(it) }
        headerSubscription = PostEvents.subscribePostUpdate(disposables, post!!, view)
        // monitor comment list update
        commentSubscription?.let { disposables.remove(it) }
        commentSubscription = PostEvents.subscribeCommentListUpdate(disposables, comments, adapter!!)
        // monitor comment delete
        loadMoreSubscription?.let { disposables.remove(it) }
        // When a delete empties the list, the "no comments" tip is shown. The post's comment count
        // is lowered only while above 0, and the change is broadcast.
        loadMoreSubscription = PostEvents.subscribeCommentDelete(disposables, comments, adapter!!) {
            if (comments.size == 0) {
                adapter?.removeFooter(tipsView)
                tipsView.showMessage(EmptyViewState.NO_COMMENT, getString(R.string.tips_new_post))
                adapter?.addFooter(tipsView)
            }
            if (post!!.commentNum > 0) {
                // notify post list to update post info.
                post!!.commentNum--
                PostEvents.sendPostUpdate(post!!)
            }
        }
        // monitor new comment add.
        postSubscription?.let { disposables.remove(it) }
        // A new comment removes the empty tip once the list has items, raises the post's comment
        // count and broadcasts the updated post.
        postSubscription = PostEvents.subscribeCommentAdd(disposables, post!!.id, NO_ID, comments, adapter!!) {
            if (comments.size > 0) {
                adapter?.removeFooter(tipsView)
            }
            // notify post list to update post info.
            post!!.commentNum++
            PostEvents.sendPostUpdate(post!!)
        }
    }

    /**
     * Notifies the whole data set, not just the appended range.
     */
    private fun appendComments(list: ArrayList<Comment>) {
        comments.addAll(list)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Reuses the post list item layout as a full-width header with zero side margins and 10dp
     * padding on every side. Image width is the screen width minus both side paddings: if 10dp is
     * 30 px on a 1080 px screen, images get at most 1020 px.
     */
    private fun createHeaderView(): View {
        val view = View.inflate(requireContext(), R.layout.post_list_item, null)
        view.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        (view.layoutParams as LinearLayout.LayoutParams).leftMargin = 0
        (view.layoutParams as LinearLayout.LayoutParams).rightMargin = 0
        val padding = DisplayUtil.dpToPx(10f)
        view.setPadding(padding, padding, padding, padding)
        view.setBackgroundColor(Color.WHITE)
        val holder = PostItemBinder.PostViewHolder(view)
        holder.thumbnailsView.maxImageWidth = DisplayUtil.getScreenWidth(requireContext()) - 2 * padding
        PostItemBinder.bind(requireContext(), holder, post!!, presenter as ActionContract)
        holder.publishTime.visibility = View.VISIBLE
        if (holder.textView.expandState == 0) {
            holder.textView.toggle()
        }
        // clicks on the header's comment box do nothing.
        holder.commentBox.setOnClickListener(NoOpClickListener)
        return view
    }

    /**
     * Sets the label, text colour and left icon for the current sort. setBounds is needed because
     * setCompoundDrawables draws using the drawable's own bounds.
     */
    private fun updateSortButton() {
        if (sortType == SORT_LATEST) {
            sortBtn.text = getString(R.string.common_latest)
            sortBtn.setTextColor(requireContext().resources.getColor(R.color.common_link_color))
            val drawable = requireContext().resources.getDrawable(R.drawable.common_sort_by_time_icon)
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            sortBtn.setCompoundDrawables(drawable, null, null, null)
        } else {
            sortBtn.text = getString(R.string.common_hotest)
            sortBtn.setTextColor(Color.parseColor("#ff5110"))
            val drawable = requireContext().resources.getDrawable(R.drawable.common_sort_by_hot_icon)
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            sortBtn.setCompoundDrawables(drawable, null, null, null)
        }
    }

    /**
     * Deleting this post broadcasts the deletion and closes the screen. Deleting a comment
     * broadcasts that comment's id.
     */
    fun onMediaAction(mediaId: Long, mediaType: TargetType) {
        if (mediaType == TargetType.POST && mediaId == post!!.id) {
            PostEvents.sendPostDelete(mediaId)
            activity?.finish()
        } else if (mediaType == TargetType.COMMENT) {
            PostEvents.sendCommentDelete(mediaId)
        }
    }

    /**
     * Resets the bottom layout's toolbar when the view is torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<CommentBottomLayout>(R.id.cbl_bottom_layout).resetToolbar()
    }

    /**
     * A shared listener that consumes header comment-box clicks without acting on them.
     */
    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(view: View) {}
    }
}

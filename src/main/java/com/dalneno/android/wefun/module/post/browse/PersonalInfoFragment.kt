/*
 * Shows one user's profile: a header with avatar, name, signature and post and like counts, above
 * a paginated list of that user's posts. initView wires the views, the scroll listener and the
 * adapter, and loadData asks the presenter for the user info and the first page of posts. The
 * presenter answers through onPostsLoaded, onLoadError and bindUserInfo. postList is one list
 * shared with the adapter and the PostEvents subscriptions, and pageNum and isLoading keep paging
 * in order. Each branch first checks whether the shown user is the logged-in user, and picks a
 * different presenter call for that case.
 */
package com.dalneno.android.wefun.module.post.browse

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.dalneno.android.common.mvp.BaseFragment
import com.dalneno.android.common.network.ErrorEntity
import com.dalneno.android.common.util.DeviceInfo
import com.dalneno.android.common.util.DisplayUtil
import com.dalneno.android.common.util.ImageUtil
import com.dalneno.android.common.message.RxBus
import com.dalneno.android.wefun.AppApplication
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.Post
import com.dalneno.android.wefun.comment.PostListResponse
import com.dalneno.android.wefun.comment.SimpleUser
import com.dalneno.android.wefun.comment.UserOtherInfo
import com.dalneno.android.wefun.image2.ImageLoader
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.module.common.ListMode
import com.dalneno.android.wefun.module.common.adapter.ProxyAdapter
import com.dalneno.android.wefun.module.common.view.CommonFooterView
import com.dalneno.android.wefun.module.common.view.CommonTipsView
import com.dalneno.android.wefun.module.common.view.EmptyViewState
import com.dalneno.android.wefun.module.common.view.FooterState
import com.dalneno.android.wefun.module.my.activity.UserEditActivity
import com.dalneno.android.wefun.module.post.adapter.PersonalPostAdapter
import com.dalneno.android.wefun.module.post.bus.PostEvents
import com.dalneno.android.wefun.module.post.presenter.PostListPresenter
import com.dalneno.android.wefun.util2.TimeFormatter
import com.dalneno.android.wefun.util2.showToast
import com.dalneno.android.wefun.util2.showToastRes
import org.jetbrains.anko.startActivity

/**
 * 帖子列表
 *
 */
class PersonalInfoFragment : BaseFragment() {
    /**
     * The cast is to a nullable type, so a missing presenter gives null, but a presenter of
     * another class throws ClassCastException.
     */
    override val presenter get() = super.presenter as PostListPresenter?

    private lateinit var backgroundView: ImageView
    private lateinit var recyclerView: RecyclerView
    private lateinit var mTipsView: CommonTipsView
    private lateinit var userIcon: SimpleDraweeView
    private lateinit var userName: TextView
    private lateinit var signature: TextView
    private lateinit var editBtn: TextView
    private lateinit var postNumView: TextView
    private lateinit var likeNumView: TextView
    private lateinit var backBtn: ImageView

    private lateinit var topUserLayout: ViewGroup
    private lateinit var topUserIcon: SimpleDraweeView
    private lateinit var topUserName: TextView

    /**
     * Taken from the "key_user" argument and replaced on a login event; getCurrentUserId reads its
     * id before the plain argument id.
     */
    private var userInfo: SimpleUser? = null
    private var isLoading = false
    private val loginManager = LoginAuthen.instance
    /**
     * Falls back to -1 when "key_user_id" is absent, and loadData treats -1 as no such user; the
     * !! throws if the fragment has no arguments bundle at all.
     */
    private val userId: Long by lazy {
        arguments?.getLong("key_user_id", -1)!!
    }
    private val footer: CommonFooterView by lazy {
        CommonFooterView(context!!)
    }
    /**
     * The last page merged into postList: onPostsLoaded resets it to 1 on LOAD and adds 1 after
     * each successful LOAD_MORE.
     */
    private var pageNum = 1
    /**
     * The same instance is handed to PersonalPostAdapter and to the PostEvents subscriptions, so
     * it is only changed in place.
     */
    private val postList = arrayListOf<Post>()
    private val mLinearLayoutManager: LinearLayoutManager by lazy {
        LinearLayoutManager(context)
    }
    /**
     * Both fades are loaded once on first use and then reused for every toggle of the top bar.
     */
    private val fadInAnim: Animation by lazy {
        AnimationUtils.loadAnimation(context, R.anim.abc_fade_in)
    }
    private val fadOutAnim: Animation by lazy {
        AnimationUtils.loadAnimation(context, R.anim.abc_fade_out)
    }

    override fun createPresenter(): PostListPresenter
            = PostListPresenter(context!!)

    override fun createContentView(): View
            = View.inflate(context, R.layout.personal_info_fragment, null)

    override fun initView(parent: ViewGroup) {
        userInfo = arguments?.getParcelable("key_user")
        backgroundView = parent.findViewById(R.id.personal_info_background)
        // Sets the background to two fifths of the screen height, dividing by 5 before
        // multiplying; a 1920 px screen gives 1920 / 5 = 384, times 2 = 768 px.
        backgroundView.layoutParams.height = DisplayUtil.getScreenHeight(context!!) / 5 * 2
        backBtn = parent.findViewById(R.id.personal_info_back_btn)
        backBtn.setOnClickListener {
            activity!!.finish()
        }
        topUserLayout = parent.findViewById(R.id.personal_info_top_user_layout)
        topUserIcon = parent.findViewById(R.id.personal_info_top_user_icon)
        topUserName = parent.findViewById(R.id.personal_info_top_user_name)
        mTipsView = parent.findViewById(R.id.personal_info_tips_view)
        recyclerView = parent.findViewById(R.id.personal_info_recycler_view)
        recyclerView.layoutManager = mLinearLayoutManager
        // Shows the compact top user bar once the header avatar has scrolled out of view, and
        // hides it while item 0 and the avatar are visible.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition()
                val lastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition()
                // 头部用户信息可见时隐藏顶部用户栏
                if (firstVisibleItem==0 && ImageUtil.isViewVisible(userIcon)) {
                    // A fade only starts when the visibility actually changes, so a stream of
                    // scroll events does not restart it. clearAnimation first cancels a fade in
                    // the other direction that is still running.
                    if (topUserLayout.visibility != View.GONE) {
                        topUserLayout.clearAnimation()
                        topUserLayout.startAnimation(fadOutAnim)
                    }
                    topUserLayout.visibility = View.GONE
                } else {
                    if (topUserLayout.visibility != View.VISIBLE) {
                        topUserLayout.clearAnimation()
                        topUserLayout.startAnimation(fadInAnim)
                    }
                    topUserLayout.visibility = View.VISIBLE
                }
            }
        })
        initAdapter()

        // Only when this is the user's own profile: after a login event, userInfo is rebuilt from
        // the current account and everything is reloaded.
        if (loginManager.isLoggedIn && getCurrentUserId() == loginManager.currentUser.id) {
            disposables.add(RxBus.getInstance()
                .observeType(LoginAuthen.LoginEvent().javaClass)
                .subscribe {
                    val user = LoginAuthen.instance.currentUser
                    userInfo = SimpleUser().apply {
                        this.userId = user.id
                        this.userName = user.nickName
                        this.userIcon = user.originalFaceIcon
                    }
                    loadData()
                })
        }

        // Logs the page view as "my" for the user's own profile and "oth" for anyone else.
        if (loginManager.isLoggedIn && getCurrentUserId() == loginManager.currentUser.id) {
            AppApplication.instance
                    .logEvent(10000004, "my")
        } else {
            AppApplication.instance
                    .logEvent(10000004, "oth")
        }

    }

    override fun loadData() {
        // -1 means neither userInfo nor the arguments gave a usable id, so the screen shows a
        // toast and closes without making requests.
        if (getCurrentUserId() == -1L) {
            showToastRes(R.string.personal_info_user_not_exist)
            activity!!.finish()
            return
        }

        // The user's own info uses the call without an id; any other user is requested by id.
        if (loginManager.isLoggedIn && getCurrentUserId() == loginManager.currentUser.id) {
            presenter?.loadUserInfo()
        } else {
            presenter?.loadUserInfo(getCurrentUserId())
        }

        loadPosts(ListMode.LOAD)
    }

    /**
     * 获取待请求数据的用户Id
     */
    private fun getCurrentUserId(): Long {
        // An id of -1 inside userInfo counts as missing and falls through to the argument id.
        if (userInfo != null && userInfo!!.userId != -1L)
            return userInfo!!.userId
        return userId
    }

    /**
     * 获取帖子列表
     */
    private fun loadPosts(mode: ListMode) {
        // Only a full LOAD checks the network and swaps the tips view to a loading or retry state;
        // LOAD_MORE goes straight to the request.
        if (mode == ListMode.LOAD) {
            if (!DeviceInfo.isNetworkAvailable(context)) {
                mTipsView.showState(EmptyViewState.CHECK_NETWORK) { loadData() }
                return
            } else {
                mTipsView.showState(EmptyViewState.LOAD_DATA)
            }
        }
        // Drops a request while one is in flight. The network check above runs before this guard,
        // so a dropped LOAD can still change the tips view.
        if (isLoading)
            return
        isLoading = true
        // A reload asks for the first page again; onPostsLoaded then replaces the list.
        val page = if (mode == ListMode.LOAD) 1 else ListMode.nextPageIndex(mode, pageNum, postList)
        // 帖子列表有两个接口
        if (loginManager.isLoggedIn && getCurrentUserId() == loginManager.currentUser.id) {
            // The user's own posts come from loadPostsPage, and any other user's posts from
            // loadPosts with their id.
            presenter?.loadPostsPage(page, mode)
        } else {
            presenter?.loadPosts(getCurrentUserId(), page, mode)
        }
    }

    /**
     * Only passes the given id to PostEvents.sendPostDelete.
     */
    fun loadUserData(userId: Long) {
        PostEvents.sendPostDelete(userId)
    }

    /**
     * Clears isLoading first so the next page can be requested. For LOAD it resets pageNum and
     * empties postList before the new posts are added, so a reload replaces the list instead of
     * adding to it.
     */
    fun onPostsLoaded(postListResponse: PostListResponse, mode: ListMode) {
        isLoading = false
        if (mode == ListMode.LOAD_MORE)
            pageNum++
        if (mode == ListMode.LOAD) {
            pageNum = 1
            postList.clear()
        }

        // initAdapter always installs a ProxyAdapter, which is what allows this cast.
        val adapter = recyclerView.adapter as ProxyAdapter
        // 加载完成后移除Footer
        adapter.removeFooter(footer)

        // The footer is added back only while the response reports another page. When it scrolls
        // into view it shows a loading state and asks for LOAD_MORE, so the last page leaves no
        // footer and makes no further requests.
        if (postListResponse.hasNext()) {
            // 可滑动显示footer
            adapter.addFooter(footer)
            footer.setOnShowCallback {
                // 请求加载更多
                footer.setShowType(FooterState.LOADING)
                loadPosts(ListMode.LOAD_MORE)
            }
        }

        addPosts(adapter, postListResponse.posts)
        // Checked after the merge, so an empty first page shows NO_DATA and a non-empty list hides
        // the tips.
        if (postList.size==0)
            mTipsView.showState(EmptyViewState.NO_DATA)
        else
            mTipsView.hide()
    }

    /**
     * Resets isLoading so the same page can be asked for again, since pageNum is left as it was.
     * Posts already shown are kept, and the retry state appears only when the list is empty.
     */
    fun onLoadError(err: ErrorEntity) {
        isLoading = false
        if (postList.size==0)
            mTipsView.showState(EmptyViewState.CHECK_NETWORK) { loadData() }
        if (err.message != null) {
            showToast(err.message!!)
        }
    }

    private fun initAdapter() {
        // The !! throws if no presenter exists yet when initView runs.
        val regularPostAdapter = PersonalPostAdapter(context!!, postList, presenter!!)
        val adapter = ProxyAdapter(regularPostAdapter)
        recyclerView.adapter = adapter
        // 添加头部用户信息区域
        val headerView = createUserHeader()
        // The user header is added before any posts, so it sits at adapter position 0, which the
        // scroll listener relies on.
        adapter.addHeader(headerView)

        // Each subscription edits the shared postList and the adapter and is added to disposables.
        PostEvents.subscribePostListUpdate(disposables, postList, adapter)
        // If a delete empties the list, the empty state is shown.
        PostEvents.subscribePostDelete(disposables, postList, adapter) {
            if (postList.size==0)
                mTipsView.showState(EmptyViewState.NO_DATA)
        }
        PostEvents.subscribePostListMessage(disposables, postList, adapter)
    }

    /**
     * Appends to the shared list and refreshes the whole adapter, headers and footer included.
     */
    private fun addPosts(adapter: ProxyAdapter, list: ArrayList<Post>) {
        postList.addAll(list)
        adapter.notifyDataSetChanged()
    }

    /**
     * 创建用户相关区域Header
     */
    private fun createUserHeader(): View {
        // Inflating here sets the lateinit header fields that the scroll listener and bindUserInfo
        // read later.
        val view = View.inflate(context, R.layout.personal_info_fragment_user_layout, null)
        val layoutParam = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParam.bottomMargin = DisplayUtil.dpToPx(20f)
        view.layoutParams = layoutParam
        userIcon = view.findViewById(R.id.personal_info_user_icon)
        userName = view.findViewById(R.id.personal_info_user_name)
        signature = view.findViewById(R.id.personal_info_signature)
        editBtn = view.findViewById(R.id.personal_info_edit_btn)
        postNumView = view.findViewById(R.id.personal_info_post_num)
        likeNumView = view.findViewById(R.id.personal_info_like_num)

        // The edit button is shown only on the logged-in user's own profile.
        if (loginManager.isLoggedIn && loginManager.currentUser.id == getCurrentUserId()) {
            editBtn.visibility = View.VISIBLE
        } else {
            editBtn.visibility = View.GONE
        }
        editBtn.setOnClickListener {
            // 修改账号信息
            if (ImageUtil.isDoubleClick()) {
                return@setOnClickListener
            }
            context!!.startActivity<UserEditActivity>()
        }
        // Called with no argument, so the counts show "--" until real data is bound.
        bindUserInfo()
        return view
    }

    /**
     * Builds each count as "label value": the label is dark gray, and the space and value after it
     * are white at 1.5 times the size. For example, with the label "Posts" and 12 posts, the text
     * "Posts 12" gets gray over 0..5 and white and large over 5..8.
     */
    fun bindUserInfo(userInfo: UserOtherInfo? = null) {
        val colorSpan = ForegroundColorSpan(context!!.resources.getColor(R.color.common_darker_gray))
        val colorWhiteSpan = ForegroundColorSpan(Color.WHITE)
        val sizeSpan = RelativeSizeSpan(1.5f)

        // 设置帖子数
        var startPos = 0
        val spannableString = SpannableStringBuilder()
        val likeRes = context!!.getString(R.string.common_post_num)
        spannableString.append(likeRes)
        spannableString.append(" ")
        if (userInfo == null) {
            spannableString.append("--")
        } else {
            spannableString.append(userInfo.postCount.toString())
        }
        spannableString.setSpan(colorSpan, startPos, startPos + likeRes.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        // startPos moves to the end of the label, so the white and size spans start at the space
        // and run to the end.
        startPos += likeRes.length
        spannableString.setSpan(colorWhiteSpan, startPos, spannableString.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(sizeSpan, startPos, spannableString.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        postNumView.text = spannableString

        // 设置标题点赞数
        var startPos2 = 0
        val numSpannableString = SpannableStringBuilder()
        val numRes = context!!.getString(R.string.common_like_num)
        numSpannableString.append(numRes)
        numSpannableString.append(" ")
        if (userInfo == null) {
            numSpannableString.append("--")
        } else {
            // Unlike the post count, the like count goes through TimeFormatter.formatCountShort
            // before it is shown.
            numSpannableString.append(TimeFormatter.formatCountShort(userInfo.likeCount))
        }
        numSpannableString.setSpan(colorSpan, startPos2, startPos2 + numRes.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        startPos2 += numRes.length
        numSpannableString.setSpan(colorWhiteSpan, startPos2, numSpannableString.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        numSpannableString.setSpan(sizeSpan, startPos2, numSpannableString.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        likeNumView.text = numSpannableString

        // The user's own signature comes from the login account. For anyone else it comes from the
        // argument, so it is null while the header is first built.
        if (loginManager.isLoggedIn && getCurrentUserId() == loginManager.currentUser.id) {
            signature.text = loginManager.currentUser.signature
        } else {
            signature.text = userInfo?.signature
        }

        // Only fills userInfo when none exists yet, using the argument userId rather than an id
        // from the response.
        if (this.userInfo == null && userInfo!=null)
            this.userInfo = SimpleUser(userId, userInfo.userName, userInfo.userIcon)

        // The header avatar is resized to user_icon_big_size, while the top bar avatar is loaded
        // without a resize.
        if (this.userInfo != null) {
            val dim: Int = context!!.resources.getDimension(R.dimen.user_icon_big_size).toInt()
            ImageLoader.newBuilder()
                    .setUrl(this.userInfo!!.userIcon)
                    .setResize(dim, dim)
                    .applyTo(userIcon)

            ImageLoader.newBuilder()
                    .setUrl(this.userInfo!!.userIcon)
                    .applyTo(topUserIcon)

            userName.text = this.userInfo!!.userName
            topUserName.text = this.userInfo!!.userName
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

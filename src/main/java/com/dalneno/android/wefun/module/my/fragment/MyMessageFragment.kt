/*
 * Shows one user's messages as a paged list in one of three modes (official, centre or likes),
 * picked by an int argument that sets the title, the styling and the request type. initView builds
 * the views and the adapter, and loadData then asks MessagePresenter for a page.
 * onMessageListLoaded and onLoadError take the result of a request, while removeItem drops a
 * deleted message. messageList is the shared backing list: it is handed to MessageAdapter, grown
 * by appendItems and shrunk by removeItem. The isLoading and page fields track request state
 * between calls.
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
import com.dalneno.android.wefun.comment.MessageItem
import com.dalneno.android.wefun.comment.MessageListResponse
import com.dalneno.android.wefun.comment.SimpleUser
import com.dalneno.android.wefun.net.request.local.MessageApi
import com.dalneno.android.wefun.module.common.ListMode
import com.dalneno.android.wefun.module.common.adapter.ProxyAdapter
import com.dalneno.android.wefun.module.common.view.CommonFooterView
import com.dalneno.android.wefun.module.common.view.CommonTipsView
import com.dalneno.android.wefun.module.common.view.EmptyViewState
import com.dalneno.android.wefun.module.common.view.FooterState
import com.dalneno.android.wefun.module.my.GreyLineDecoration
import com.dalneno.android.wefun.module.my.activity.MyMessageActivity
import com.dalneno.android.wefun.module.my.presenter.MessagePresenter
import com.dalneno.android.wefun.module.post.adapter.MessageAdapter
import com.dalneno.android.wefun.module.post.presenter.PresenterMarker
import com.dalneno.android.wefun.util2.showToast

class MyMessageFragment : BaseFragment() {

    /**
     * Read on first access. The !! throws if the fragment has no arguments or no "key_user"
     * parcelable.
     */
    private val user: SimpleUser by lazy { arguments?.getParcelable<SimpleUser>("key_user")!! }
    /**
     * The !! throws only when arguments is null. A missing key makes Bundle.getInt return 0, which
     * then matches none of the three types.
     */
    private val messageActivityType: Int by lazy { arguments?.getInt(MyMessageActivity.getMessageTypeKey())!! }

    private lateinit var recyclerView: RecyclerView
    private lateinit var mTipsView: CommonTipsView

    /**
     * Built lazily, so it is only created once the first page shows more results, and that needs
     * an attached context.
     */
    private val footer: CommonFooterView by lazy { CommonFooterView(context!!) }
    private lateinit var deleteLayout: View
    private lateinit var btnDelete: View

    /**
     * Stops a second request from starting while one is in flight. It is set in loadData and
     * cleared by both result callbacks.
     */
    private var isLoading = false

    private var adapter: ProxyAdapter? = null
    private val messageList = ArrayList<MessageItem>()
    /**
     * Starts at 1 and is raised only after a LOAD_MORE result. It feeds ListMode.nextPageIndex and
     * the centre check in onMessageListLoaded.
     */
    private var page = 1

    /**
     * Returns a new MessagePresenter on each call. context!! throws if the fragment is not
     * attached.
     */
    override fun createPresenter(): MvpPresenter<*> = loadDataOnce()

    protected fun loadDataOnce() = MessagePresenter(context!!)

    override fun createContentView() = View.inflate(context, R.layout.my_message_fragment, null)

    override fun initView(parent: ViewGroup) {
        recyclerView = parent.findViewById(R.id.my_message_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)

        // Sets the title for the three known types. Any other value leaves the layout's title
        // unchanged.
        when (messageActivityType) {
            MyMessageActivity.getTypeOfficial() -> {
                parent.findViewById<TextView>(R.id.common_top_title_view).text = context!!.getString(R.string.message_official_message_title)
            }
            MyMessageActivity.getTypeCentre() -> {
                parent.findViewById<TextView>(R.id.common_top_title_view).text = context!!.getString(R.string.my_message_list)
            }
            MyMessageActivity.getTypeLikes() -> {
                parent.findViewById<TextView>(R.id.common_top_title_view).text = context!!.getString(R.string.message_like_message_title)
            }
        }
        // Every type except typeOfficial gets a white background and divider lines.
        if (MyMessageActivity.getTypeOfficial() != messageActivityType) {
            recyclerView.setBackgroundColor(resources.getColor(android.R.color.white))
            recyclerView.addItemDecoration(GreyLineDecoration(parent.context))
        }

        parent.findViewById<ImageView>(R.id.common_top_more_btn).visibility = View.GONE
        val backBtn = parent.findViewById<ImageView>(R.id.common_top_back_btn)
        backBtn.setOnClickListener {
            activity!!.finish()
        }

        mTipsView = parent.findViewById(R.id.my_message_tips_view)

        deleteLayout = parent.findViewById(R.id.delete_layout)
        // Tapping the delete panel itself hides it without deleting anything.
        deleteLayout.setOnClickListener {
            deleteLayout.visibility = View.GONE
        }

        btnDelete = parent.findViewById(R.id.btn_delete_message)

        // initAdapter reads presenter!!, so the presenter must exist before initView runs.
        initAdapter()
    }

    override fun loadData() {
        loadData(ListMode.LOAD)
    }

    /**
     * In LOAD mode, an offline check returns early before isLoading is touched, and the retry
     * re-enters as LOAD. The LOAD_DATA switch happens before the isLoading check. So a LOAD made
     * while a request is running still hides the list, but sends nothing.
     */
    private fun loadData(mode: ListMode) {
        if (ListMode.LOAD == mode) {
            if (!DeviceInfo.isNetworkAvailable(context)) {
                recyclerView.visibility = View.GONE
                mTipsView.showState(EmptyViewState.CHECK_NETWORK) {
                    loadData()
                }
                return
            }
            recyclerView.visibility = View.GONE
            mTipsView.showState(EmptyViewState.LOAD_DATA)
        }
        if (isLoading) {
            return
        }
        isLoading = true

        val requestType = ListMode.nextPageIndex(mode, page, messageList)
        // Keeps the notice type for typeCentre and for any value not listed below.
        var type = MessageApi.getNoticeType()
        when (messageActivityType) {
            MyMessageActivity.getTypeOfficial() -> {
                type = MessageApi.getOfficialType()
            }
            MyMessageActivity.getTypeLikes() -> {
                type = MessageApi.getLikeType()
            }
        }
        // The message centre uses a separate request only on its first full load. Every other case
        // asks by type, user id and request type.
        if (requestType == 1 && mode == ListMode.LOAD && MyMessageActivity.getTypeCentre() == messageActivityType)
            (presenter as MessagePresenter?)?.loadMessages(mode)
        else
            (presenter as MessagePresenter?)?.loadMessagesByType(type, user.userId, requestType, mode)
    }

    fun onMessageListLoaded(messageListResponse: MessageListResponse, mode: ListMode) {
        // Cleared first so that the footer's show callback below can start the next page.
        isLoading = false
        //这里要展示的消息来源，只有第一个，且是首次加载，需要特殊处理
        if (page == 1 && mode == ListMode.LOAD && messageActivityType == MyMessageActivity.getTypeCentre()) {
            // Only messages whose type MessageApi.isCounted accepts decide paging here. For
            // example, 12 items with 8 counted gives hasNext = false.
            var count = 0
            for (m in messageListResponse.list) {
                if (MessageApi.isCounted(m.messageType)) {
                    count++
                }
            }
            messageListResponse.hasNext = 10 <= count
        } else {
            // For example, 10 items gives hasNext = true and 9 gives false.
            messageListResponse.hasNext = 10 <= messageListResponse.list.size
        }

        // Only LOAD_MORE advances page. LOAD leaves both page and messageList as they are.
        if (ListMode.LOAD_MORE == mode) {
            page++
        }


        val proxy = this.recyclerView.adapter as ProxyAdapter
        // The footer is removed every time so it is attached at most once, and it stays off when
        // there is no next page. Showing it switches it to LOADING and requests the next page.
        proxy.removeFooter(footer)
        if (messageListResponse.hasNext) {
            proxy.addFooter(footer)
            footer.setOnShowCallback {
                footer.setShowType(FooterState.LOADING)
                loadData(ListMode.LOAD_MORE)
            }
        }
        appendItems(proxy, messageListResponse.list)

        // Tests the accumulated list rather than this response, so an empty later page keeps the
        // earlier items on screen.
        if (messageList.size == 0) {
            mTipsView.showState(EmptyViewState.NO_DATA)
        } else {
            recyclerView.visibility = View.VISIBLE
            mTipsView.hide()
        }
    }

    /**
     * When items are already shown, the list stays and only the toast appears. The retry view is
     * used only when nothing has loaded.
     */
    fun onLoadError(err: ErrorEntity) {
        isLoading = false
        if (messageList.size == 0) {
            mTipsView.showState(EmptyViewState.CHECK_NETWORK) {
                loadData()
            }
        }
        err.message?.let { showToast(it) }
    }

    private fun initAdapter() {
        // messageList is passed as itemsList. The userId parameter receives messageActivityType.
        val messageAdapter = MessageAdapter(context = context!!,
                itemsList = messageList,
                presenter = presenter!! as PresenterMarker,
                userId = messageActivityType,
                onMessageLongClickListener = object : OnDeleteListener {
                    // Each long click rebinds btnDelete, so only the most recently long-clicked id
                    // is deleted.
                    override fun onDelete(id: Long) {
                        deleteLayout.visibility = View.VISIBLE
                        btnDelete.setOnClickListener {
                            (presenter as MessagePresenter?)?.deleteMessages(context!!, id, user.userId)
                        }
                    }
                })
        // Kept in a field so removeItem can refresh the list. The ProxyAdapter wrapper is what
        // takes the footer.
        adapter = ProxyAdapter(messageAdapter)
        recyclerView.adapter = adapter

        messageList.size
    }

    /**
     * Appends to the shared list, then refreshes the whole adapter.
     */
    private fun appendItems(adapter: ProxyAdapter, list: ArrayList<MessageItem>) {
        messageList.addAll(list)
        adapter.notifyDataChanged()
    }

    /**
     * Removes every item with a matching id, including duplicates, through the iterator to avoid a
     * concurrent modification error. If nothing matches, the panel is still hidden and the adapter
     * still refreshed.
     */
    fun removeItem(id: Long) {
        deleteLayout.visibility = View.GONE

        val iterator = messageList.iterator()
        while (iterator.hasNext()) {
            val message = iterator.next()
            if (message.messageId == id) {
                iterator.remove()
            }
        }

        adapter?.apply {
            notifyDataChanged()
        }
    }

    /**
     * Returns true only when it hid a visible delete panel, so the caller knows whether anything
     * was dismissed.
     */
    fun dismissDeleteLayout(): Boolean {
        if (deleteLayout.visibility == View.VISIBLE) {
            deleteLayout.visibility = View.GONE
            return true
        }
        return false
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Gets the messageId of the long-clicked message and shows the delete panel for it.
     */
    interface OnDeleteListener {
        fun onDelete(id: Long)
    }

}

/*
 * A screen for choosing a topic, laid out as a category list beside a two-column topic grid.
 * initView must run first, because it sets the content container, tips view and adapter that every
 * later method uses. loadData shows a loading state and asks AlbumPresenter to load albums. The
 * result arrives through showCategories or showError. Tapping a topic hands it to the fragment
 * tagged "publish" and pops the back stack to return there.
 */
package com.dalneno.android.wefun.module.upload.fragment

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.common.mvp.BaseFragment
import com.dalneno.android.common.network.ErrorEntity
import com.dalneno.android.common.util.DeviceInfo
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.feature.main.home.module.upload.content.topic.TopicAdapter
import com.dalneno.android.wefun.module.common.view.CommonTipsView
import com.dalneno.android.wefun.module.common.view.EmptyViewState
import com.dalneno.android.wefun.module.upload.Category
import com.dalneno.android.wefun.module.upload.presenter.AlbumPresenter
import com.dalneno.android.wefun.util2.SizedArrayList
import com.dalneno.android.wefun.util2.showToast
import com.dalneno.android.wefun.view.support.ToolbarSupport
import com.dalneno.android.wefun.module.upload.view.CategoryVerticalView

/**
 * 选择话题界面
 */
class TopicPickFragment : BaseFragment(), ToolbarSupport {

    private lateinit var contentView: ViewGroup
    private lateinit var tipsView: CommonTipsView
    private lateinit var topicPickAdapter: TopicAdapter

    /**
     * Casts the base presenter on every read, so this is null whenever no presenter is attached.
     */
    private val uploadPresenter: AlbumPresenter?
        get() = presenter as AlbumPresenter?

    override fun createPresenter(): AlbumPresenter {
        return AlbumPresenter()
    }

    override fun createContentView(): View {
        return View.inflate(context, R.layout.publish_topic_pick_fragment, null)
    }

    override fun initView(parent: ViewGroup) {
        contentView = parent.findViewById(R.id.ll_content_layout)
        tipsView = parent.findViewById(R.id.ctv_topic_pick_tips_view)
        with(parent.findViewById<RecyclerView>(R.id.rv_topic_list_view)) {
            setHasFixedSize(true)
            // Two columns per row; the !! throws if the fragment is no longer attached to a
            // context.
            layoutManager = GridLayoutManager(this@TopicPickFragment.context!!, 2)
            topicPickAdapter = TopicAdapter {
                pushTopicToPublish(it)
            }
            adapter = topicPickAdapter
        }
    }

    /**
     * The cast throws if no fragment is tagged "publish" or it is not a PublishFragment. Otherwise
     * the topic is set before popBackStack reveals that fragment again.
     */
    private fun pushTopicToPublish(topic: Category.Topic) {
        val activity: FragmentActivity = activity!!
        val fragment = activity.supportFragmentManager.findFragmentByTag("publish") as PublishFragment
        fragment.setTopic(topic)
        activity.supportFragmentManager.popBackStack()
    }

    override fun onViewCreated() {
        super.onViewCreated()
        setTitle(getString(R.string.choose_topic_title))
        setOnUpClick {
            activity!!.supportFragmentManager.popBackStack()
        }
        // 0xffffffff is opaque white as ARGB; it is a Long literal because it exceeds Int range,
        // so toInt keeps its bits.
        toolBar.setBackgroundColor(0xffffffff.toInt())
        toolBar.navigationIcon = resources.getDrawable(R.drawable.common_back_btn)
    }

    override fun loadData() {
        contentView.visibility = View.GONE
        tipsView.showState(EmptyViewState.LOAD_DATA)
        val presenter = presenter!! as AlbumPresenter
        presenter.loadAlbums(context!!)
    }

    /**
     * A null list returns at once, leaving the loading state on screen. An empty list shows a
     * retry prompt when offline and "no data" otherwise, and the content stays hidden.
     */
    fun showCategories(categories: SizedArrayList<Category>?) {
        if (categories == null) return
        if (categories.isEmpty()) {
            if (!DeviceInfo.isNetworkAvailable(context)) {
                tipsView.showState(EmptyViewState.CHECK_NETWORK) {
                    val presenter = uploadPresenter
                    presenter!!.loadAlbums(context!!)
                }
            } else {
                tipsView.showState(EmptyViewState.NO_DATA)
            }

            return
        }
        contentView.visibility = View.VISIBLE
        tipsView.hide()

        val cvv_category_view = requireView().findViewById<CategoryVerticalView>(R.id.cvv_category_view)
        cvv_category_view.setCategories(categories) {
            showTopics(it)
        }

        with(cvv_category_view) {
            // The first category starts selected, and the adapter is filled with its topics
            // directly below.
            selectCategory(categories[0])
        }

        topicPickAdapter.clearTopics()
        topicPickAdapter.addTopics(categories[0].topicList)
        topicPickAdapter.notifyDataSetChanged()
    }

    /**
     * Picks the same offline-or-no-data state as an empty list, and shows a toast only when the
     * error carries a message.
     */
    fun showError(err: ErrorEntity) {
        if (!DeviceInfo.isNetworkAvailable(context)) {
            tipsView.showState(EmptyViewState.CHECK_NETWORK) {
                val presenter = uploadPresenter
                presenter!!.loadAlbums(context!!)
            }
        } else {
            tipsView.showState(EmptyViewState.NO_DATA)
        }
        err.message?.let { showToast(it) }
    }


    /**
     * Replaces the grid's contents and refreshes the whole list rather than animating single
     * changes.
     */
    private fun showTopics(category: Category) {
        topicPickAdapter.clearTopics()
        topicPickAdapter.addTopics(category.topicList)
        topicPickAdapter.notifyDataSetChanged()
    }

    /**
     * Resolved from the activity's layout on first access and cached, so that first access must
     * happen while the fragment is attached.
     */
    override val toolBar: Toolbar by lazy {
        activity!!.findViewById<Toolbar>(R.id.toolbar2)
    }
}

package com.dalneno.android.wefun.module.home

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dalneno.android.wefun.MainActivity
import com.dalneno.android.wefun.R
import com.dalneno.http.HttpManager
import com.dalneno.android.wefun.comment.FeedType
import com.dalneno.android.wefun.module.home.fragment.HomeFragment
import com.dalneno.android.wefun.prefs.PrefValue
import com.dalneno.android.common.mvp.BaseFragment
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.comment.LikeState
import com.dalneno.android.wefun.module.post.presenter.ActionContract
import com.dalneno.android.wefun.module.post.presenter.ResourceType
import com.dalneno.android.wefun.module.post.presenter.SubmitState
import com.dalneno.android.wefun.net.request.local.SocialPostApi
import com.vellano.account.login.AccountManager
import com.vellano.account.login.api.AccountLogin
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import stub.server.LocalServer
import java.time.Duration

/** The home tab of MainActivity against the local server: the three feeds, refresh, paging. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class HomeFeedTest {

    /** The recommend feed keeps its page index in "common_sp" from one start to the next. */
    @org.junit.Before
    fun clearSavedPage() {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("common_sp", 0).edit().clear().commit()
    }

    @Test
    fun recommendFeedListsTheServersPosts() {
        val home = startHome()
        // reading the rows may reach the footer, whose page replaces the first (recommend pages replace)
        val rows = waitForRows(home, 0) { it.isNotEmpty() }.take(10)
        assertTrue(rows.toString(), recommendOrder().chunked(10).any { it.take(rows.size) == rows })
    }

    @Test
    fun videoAndPicFeedsListOnlyTheirKind() {
        val home = startHome()
        home.view!!.findViewById<ViewPager>(R.id.home_viewpager).currentItem = 1
        assertEquals(serverTexts(VIDEO).take(10), waitForRows(home, 1) { it.isNotEmpty() }.take(10))
        home.view!!.findViewById<ViewPager>(R.id.home_viewpager).currentItem = 2
        assertEquals(serverTexts(PIC).take(10), waitForRows(home, 2) { it.isNotEmpty() }.take(10))
    }

    @Test
    fun refreshButtonShowsAPostAddedOnTheServerOnTop() {
        val home = startHome()
        home.view!!.findViewById<ViewPager>(R.id.home_viewpager).currentItem = 1
        val before = waitForRows(home, 1) { it.isNotEmpty() }
        idle() // the pull header closes
        server.addPost(1002, "刚发的视频", VIDEO)
        home.view!!.findViewById<View>(R.id.post_list_refresh_btn).performClick()
        assertEquals(listOf("刚发的视频") + before, waitForRows(home, 1) { it.size > before.size })
    }

    @Test
    fun scrollingToTheFooterLoadsPage2() {
        repeat(11) { server.addPost(1001, "图片$it", PIC) }
        val home = startHome()
        home.view!!.findViewById<ViewPager>(R.id.home_viewpager).currentItem = 2
        // reading the rows scrolls down to the footer, which asks for page 2
        val rows = waitForRows(home, 2) { it.size > 10 }
        assertTrue(rows.size > 10)
        assertEquals(serverTexts(PIC).take(rows.size), rows)
    }

    @Test
    fun refreshKeepsThePagingSoTheFooterStillLoadsPage2() {
        repeat(11) { server.addPost(1003, "截图$it", PIC) }
        val home = startHome()
        home.view!!.findViewById<ViewPager>(R.id.home_viewpager).currentItem = 2
        // page 1 and its footer, not read by scrolling: reaching the footer would load page 2 before the refresh
        waitUntil { list(home, 2).adapter!!.itemCount > 10 }
        idle() // the pull header closes
        val first = serverTexts(PIC)
        server.addPost(1003, "新图", PIC)
        home.view!!.findViewById<View>(R.id.post_list_refresh_btn).performClick()
        val rows = waitForRows(home, 2) { it.size > 11 }
        assertEquals("新图", rows[0])
        assertEquals(first.first(), rows[1])
        // page 2 under the cursor of the first load follows the first ten, no page skipped
        assertEquals(serverTexts(PIC).drop(1).take(rows.size - 1), rows.drop(1))
    }

    @Test
    fun refreshAfterTheLastPageListsNoRowTwice() {
        repeat(11) { server.addPost(1002, "山景$it", PIC) }
        val home = startHome()
        home.view!!.findViewById<ViewPager>(R.id.home_viewpager).currentItem = 2
        var footer: TextView? = null
        waitForRows(home, 2) { footer = list(home, 2).findViewById(R.id.common_footer_text) ?: footer; it.size == serverTexts(PIC).size }
        idle() // the pull header closes
        server.addPost(1002, "又一张", PIC)
        home.view!!.findViewById<View>(R.id.post_list_refresh_btn).performClick()
        // reading the rows reaches the footer again, which loads more until it reads 已经到底了
        waitForRows(home, 2) { it.firstOrNull() == "又一张" }
        waitForRows(home, 2) { footer!!.text == "已经到底了" }
        assertEquals(serverTexts(PIC).size + 1, list(home, 2).adapter!!.itemCount)
    }

    @Test
    fun recommendFeedRestartsAtPage1After12Hours() {
        repeat(25) { server.addPost(1002, "推荐$it", 0) }
        PrefValue("home_recommend_page_index", 1).value = 2
        PrefValue("KEY_HOME_RECOMMEND_LAST_AUTO_RESET_PAGE_TIME", 0L).value = System.currentTimeMillis() - 13 * 3600_000L
        val home = startHome()
        val rows = waitForRows(home, 0) { it.isNotEmpty() }
        assertEquals(recommendOrder().take(10), rows.take(10))
        assertTrue(PrefValue("KEY_HOME_RECOMMEND_LAST_AUTO_RESET_PAGE_TIME", 0L).value > System.currentTimeMillis() - 60_000L)
    }

    @Test
    fun recommendFeedWrapsToPage1AtTheEnd() {
        repeat(25) { server.addPost(1001, "轮播$it", 0) }
        val pages = recommendOrder().chunked(10)
        PrefValue("home_recommend_page_index", 1).value = pages.size - 1
        PrefValue("KEY_HOME_RECOMMEND_LAST_AUTO_RESET_PAGE_TIME", 0L).value = System.currentTimeMillis()
        val home = startHome()
        val rows = waitForRows(home, 0) { it.size > pages[pages.size - 2].size + pages.last().size }
        assertEquals(pages[pages.size - 2] + pages.last() + pages[0].first(),
                rows.take(pages[pages.size - 2].size + pages.last().size + 1))
    }

    @Test
    fun likeFromARowChangesTheCountOnScreenAndOnTheServer() {
        logIn()
        val home = startHome()
        waitForRows(home, 0) { it.contains("第一次做蛋糕，成功！") }
        val like = likeBox(rowShowing(list(home, 0), "第一次做蛋糕，成功！"))
        val before = like.text.toString().toInt()
        like.performClick()
        assertEquals((before + 1).toString(), like.text.toString())
        val postId = postId("第一次做蛋糕，成功！")
        val uid = LoginAuthen.instance.currentUser.userId
        waitUntil { server.votes().any { (it["resid"] as Number).toLong() == postId && (it["uid"] as Number).toLong() == uid } }
    }

    @Test
    fun deletingOwnPostRemovesTheRow() {
        logIn()
        HttpManager.createBasicRequest(RuntimeEnvironment.getApplication())
                .baseUrl("http://social.example/action.ashx/socialpostaction/2001")
                .addParam("Desc", "马上删掉的帖子").buildCall().execute(String::class.java)
        val home = startHome()
        waitForRows(home, 0) { it.contains("马上删掉的帖子") }
        val page = home.childFragmentManager.fragments.first { it.arguments?.getParcelable<FeedType>("post_type") == FeedType.TYPE_RECOMMEND }
        (page as BaseFragment).getPresenter<ActionContract>()!!.deletePost(home.requireContext(), postId("马上删掉的帖子"))
        assertTrue(!waitForRows(home, 0) { !it.contains("马上删掉的帖子") }.contains("马上删掉的帖子"))
        assertTrue(server.posts().first { it["PostDesc"] == "马上删掉的帖子" }["Deleted"] == true)
    }

    @Test
    fun likeBetweenRecommendPagesNeitherRepeatsNorLosesAPost() {
        repeat(15) { server.addPost(1003, "排行$it", 0) }
        logIn()
        val home = startHome()
        waitUntil { list(home, 0).adapter!!.itemCount > 10 } // page 1 and its footer
        val order = recommendOrder()
        val page = home.childFragmentManager.fragments.first { it.arguments?.getParcelable<FeedType>("post_type") == FeedType.TYPE_RECOMMEND }
        // the first post of page 2 gets a like, more than most of page 1 has
        (page as BaseFragment).getPresenter<ActionContract>()!!.vote(home.requireContext(), postId(order[10]),
                LoginAuthen.instance.currentUser.userId, LikeState.LIKE, ResourceType.POST, SubmitState.NEW)
        waitUntil { server.votes().any { (it["resid"] as Number).toLong() == postId(order[10]) } }
        assertEquals(order.take(20), waitForRows(home, 0) { it.size >= 20 }.take(20))
    }

    @After
    fun logOut() {
        AccountLogin.clearSession(RuntimeEnvironment.getApplication())
    }

    companion object {
        fun postId(text: String) = (livePosts().first { it["PostDesc"] == text }["PostId"] as Number).toLong()

        fun waitUntil(done: () -> Boolean) {
            for (i in 0 until 200) {
                idle()
                if (done()) return
                Thread.sleep(50)
            }
            throw AssertionError("timed out")
        }

        /** Signs this device in through the account module, as the app's automatic login does. */
        fun logIn() {
            val app = RuntimeEnvironment.getApplication()
            AccountManager.getInstance().init(app, true)
            assertTrue(AccountLogin.loginByDevice(app))
            LoginAuthen.instance.initConfig(app)
        }

        /** Scrolls the list until a row with this text is on screen. */
        fun rowShowing(list: RecyclerView, text: String): View {
            for (position in 0 until list.adapter!!.itemCount) {
                list.scrollToPosition(position)
                list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
                list.layout(list.left, list.top, list.right, list.bottom)
                (0 until list.childCount).map { list.getChildAt(it) }
                        .firstOrNull { it.findViewById<TextView>(R.id.post_list_item_text)?.text?.toString() == text }?.let { return it }
            }
            throw AssertionError("no row $text")
        }

        /** The recommend feed's order, read from the server page by page (asking page 1 ranks the posts anew). */
        fun recommendOrder(): List<String> {
            val texts = ArrayList<String>()
            do {
                val page = SocialPostApi().getRecommendPosts(RuntimeEnvironment.getApplication(),
                        Bundle().apply { putInt("PageIndex", texts.size / 10 + 1); putInt("PageSize", 10) }).blockingFirst().data!!
                texts += page.posts.map { it.desc!! }
            } while (page.hasNext())
            return texts
        }

        const val PIC = 75002L
        const val VIDEO = 75003L
        lateinit var server: LocalServer

        fun livePosts() = server.posts().filter { it["Deleted"] != true }

        /** The server's posts of one kind, newest first, as the feeds order them. */
        fun serverTexts(resType: Long): List<String> = livePosts()
                .filter { (it["ResList"] as List<*>).firstOrNull()?.let { r -> ((r as Map<*, *>)["ResType"] as Number).toLong() } == resType }
                .sortedByDescending { (it["PublishTime"] as Number).toLong() }
                .map { it["PostDesc"] as String }

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = LocalServer.start(0)
            System.setProperty("wefun.server", server.baseUrl())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
            System.clearProperty("wefun.server")
        }

        fun startHome(): HomeFragment {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val home = activity.supportFragmentManager.findFragmentByTag("main_tab_0") as HomeFragment
            idle()
            return home
        }

        fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

        fun list(home: HomeFragment, page: Int): RecyclerView {
            val type = listOf(FeedType.TYPE_RECOMMEND, FeedType.TYPE_VIDEO, FeedType.TYPE_PIC)[page]
            return home.childFragmentManager.fragments.first { it.arguments?.getParcelable<FeedType>("post_type") == type }
                    .view!!.findViewById(R.id.post_list_recycler_view)
        }

        /** The texts of all rows of a page, read by scrolling through it, once `done` holds for them (or after 10 s). */
        fun waitForRows(home: HomeFragment, page: Int, done: (List<String>) -> Boolean): List<String> {
            var rows = emptyList<String>()
            for (i in 0 until 200) {
                idle()
                rows = allRows(list(home, page))
                if (done(rows)) return rows
                Thread.sleep(50)
            }
            return rows
        }

        /** Scrolls from the top to the end and back, collecting the texts of the rows shown on the way. */
        fun allRows(list: RecyclerView): List<String> {
            val texts = LinkedHashSet<String>()
            for (position in 0 until list.adapter!!.itemCount) {
                list.scrollToPosition(position)
                list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
                list.layout(list.left, list.top, list.right, list.bottom)
                // Robolectric's window never reports itself visible; on a device the rows just laid
                // out hear it when they are attached (the footer loads the next page on it)
                list.rootView.dispatchWindowVisibilityChanged(View.VISIBLE)
                texts.addAll(rowTexts(list))
            }
            list.scrollToPosition(0)
            return texts.toList()
        }

        fun rowTexts(list: RecyclerView): List<String> = (0 until list.childCount).mapNotNull {
            list.getChildAt(it).findViewById<TextView>(R.id.post_list_item_text)?.text?.toString()
        }

        fun likeBox(row: View): CheckBox = row.findViewById(R.id.post_list_item_like)
    }
}

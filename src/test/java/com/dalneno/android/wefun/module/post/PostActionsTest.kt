package com.dalneno.android.wefun.module.post

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.common.util.ShareUtils
import com.dalneno.android.common.view.indicator.PagerProvider
import com.dalneno.android.wefun.AppResources
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.common.view.CommonDialog
import com.dalneno.android.wefun.module.post.PostScreens.app
import com.dalneno.android.wefun.module.post.PostScreens.listTexts
import com.dalneno.android.wefun.module.post.PostScreens.openFromMain
import com.dalneno.android.wefun.module.post.PostScreens.postId
import com.dalneno.android.wefun.module.post.PostScreens.publish
import com.dalneno.android.wefun.module.post.PostScreens.server
import com.dalneno.android.wefun.module.post.PostScreens.signIn
import com.dalneno.android.wefun.module.post.PostScreens.startOf
import com.dalneno.android.wefun.module.post.PostScreens.started
import com.dalneno.android.wefun.module.post.PostScreens.texts
import com.dalneno.android.wefun.module.post.PostScreens.waitFor
import com.dalneno.android.wefun.module.post.activity.MediaBrowseActivity
import com.dalneno.android.wefun.module.post.bus.MediaStatistics
import com.dalneno.android.wefun.module.post.activity.PersonalInfoActivity
import com.dalneno.android.wefun.module.post.activity.PostDetailsActivity
import com.dalneno.android.wefun.module.post.activity.ReportActivity
import com.dalneno.android.wefun.wbapi.SendToWeiBoActivity
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Random
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/** What is done from a post's details: the share sheet, delete, report, the media browser and the author's profile. */
@RunWith(RobolectricTestRunner::class)
class PostActionsTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = PostScreens.startServer()
        @AfterClass @JvmStatic fun stop() = PostScreens.stopServer()
    }

    @After
    fun signOut() = PostScreens.signOut()

    private fun details(id: Long): PostDetailsActivity {
        val details = openFromMain("key_post_id", id, PostDetailsActivity::class.java)
        val list = details.findViewById<RecyclerView>(R.id.post_details_recycler_view)
        assertTrue(waitFor { list.adapter != null && listTexts(list).isNotEmpty() })
        return details
    }

    /** Taps the header's share box and returns the share grid of the sheet that opens. */
    private fun shareSheet(details: PostDetailsActivity): PagerProvider {
        // taps closer together than the app's double-tap guard (500 ms of wall time) are dropped
        Thread.sleep(600)
        details.findViewById<View>(R.id.post_list_item_share).performClick()
        PostScreens.idle()
        val popup = shadowOf(app).latestPopupWindow
        return popup.contentView.findViewById<android.view.ViewGroup>(R.id.shared_container).getChildAt(0) as PagerProvider
    }

    private fun tap(grid: PagerProvider, label: String) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        (0 until grid.childCount).map { grid.getChildAt(it) }.first { texts(it).contains(label) }.performClick()
        PostScreens.idle()
    }

    @Test
    fun shareSheetListsTheTargetsAndCopiesTheLink() {
        val grid = shareSheet(details(postId("我家猫会自己开门了")))
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        assertEquals(listOf("微信好友", "朋友圈", "QQ好友", "微博", "QQ空间", "举报", "复制链接"), texts(grid))
        tap(grid, "复制链接")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.contains("id=" + postId("我家猫会自己开门了")))
        assertEquals("链接已复制", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun weiboShareOpensItsScreenWhichShowsWeibosAnswerAndCloses() {
        // the sheet starts the share only when the Weibo app is on the device
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.sina.weibo" })
        tap(shareSheet(details(postId("分享一句话：开心最重要"))), "微博")
        val screen = Robolectric.buildActivity(SendToWeiBoActivity::class.java, startOf(SendToWeiBoActivity::class.java)).setup()
        // Weibo's answer (the stand-in's: a cancel) comes back as a new start of the screen
        screen.newIntent(startOf(SendToWeiBoActivity::class.java))
        assertEquals("微博分享已取消", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.get().isFinishing)
    }

    @Test
    fun aShareImageStillOverTheLimitAtTheLowestQualityIsSavedAtThatQuality() {
        // noise stays over 1 KB as a JPEG even at quality 10
        val random = Random(7)
        val image = Bitmap.createBitmap(IntArray(200 * 200) { random.nextInt() or 0xff000000.toInt() }, 200, 200, Bitmap.Config.ARGB_8888)
        val file = File(app.cacheDir, "share_noise.jpg")
        // on its own thread with a bounded wait: the test's time limit only interrupts, which the compress loop never notices
        val saving = FutureTask { ShareUtils.saveCompressedBitmap(image, file.path, 1) }
        Thread(saving).apply { isDaemon = true }.start()
        assertTrue(saving.get(20, TimeUnit.SECONDS))
        assertTrue(file.length().toString(), file.length() >= 2048)
    }

    @Test
    fun deletingOwnPostRemovesItOnTheServerAndClosesTheScreen() {
        signIn()
        val id = publish("马上要删掉的帖子")
        val details = details(id)
        tap(shareSheet(details), "删除")
        val dialog = ShadowDialog.getLatestDialog() as CommonDialog
        dialog.findViewById<View>(R.id.right_button).performClick()
        assertTrue(waitFor { details.isFinishing })
        assertEquals("帖子已删除", ShadowToast.getTextOfLatestToast())
        assertEquals(true, server.posts().first { (it["PostId"] as Number).toLong() == id }["Deleted"])
    }

    @Test
    fun reportSubmitIsStoredOnTheServer() {
        signIn()
        val id = postId("第一次做蛋糕，成功！")
        tap(shareSheet(details(id)), "举报")
        val report = started(ReportActivity::class.java)
        report.findViewById<View>(R.id.report_reason3).performClick()
        report.findViewById<View>(R.id.report_reason_other_submit_btn).performClick()
        assertTrue(waitFor { report.findViewById<View>(R.id.report_submit_success).visibility == View.VISIBLE })
        val stored = server.reports().last()
        assertEquals(id.toString(), stored["resourceid"].toString())
        assertEquals("广告骚扰", stored["reason"])
    }

    @Test
    fun reportWithoutReasonIsRefused() {
        signIn()
        val id = postId("遛狗遇到的小伙伴")
        tap(shareSheet(details(id)), "举报")
        val report = started(ReportActivity::class.java)
        val before = server.reports().size
        // the 7th reason takes text; left empty it is refused
        report.findViewById<View>(R.id.report_reason7).performClick()
        assertEquals(View.VISIBLE, report.findViewById<EditText>(R.id.report_reason_other_edittext).visibility)
        report.findViewById<View>(R.id.report_reason_other_submit_btn).performClick()
        PostScreens.idle()
        assertEquals("请选择或填写举报原因", ShadowToast.getTextOfLatestToast())
        assertEquals(before, server.reports().size)
    }

    @Test
    fun mediaBrowserPagesThroughThePostsPictures() {
        val details = details(postId("周末的晚霞，太美了"))
        details.findViewById<View>(AppResources.ViewIds.widget_nine_pic1).performClick()
        val browser = started(MediaBrowseActivity::class.java)
        PostScreens.idle()
        val count = browser.findViewById<TextView>(R.id.media_browse_count)
        assertEquals("2 / 3", count.text.toString())
        browser.findViewById<androidx.viewpager.widget.ViewPager>(R.id.media_browse_viewpager).currentItem = 2
        PostScreens.idle()
        assertEquals("3 / 3", count.text.toString())
    }

    @Test
    fun videoBrowserAddsNoPageForATextComment() {
        // 我家猫会自己开门了 has one comment, text only
        val details = details(postId("我家猫会自己开门了"))
        Thread.sleep(600) // the double-tap guard
        details.findViewById<View>(AppResources.ViewIds.widget_nine_pic0).performClick()
        val browser = started(MediaBrowseActivity::class.java)
        repeat(10) { PostScreens.idle(); Thread.sleep(50) } // time for the comment videos to arrive
        assertEquals(1, browser.findViewById<androidx.viewpager.widget.ViewPager>(R.id.media_browse_viewpager).adapter!!.count)
        assertEquals("", browser.findViewById<TextView>(R.id.media_browse_count).text.toString())
    }

    @Test
    fun videoBrowserCountsAThirdWatchedInSeconds() {
        val details = details(postId("我家猫会自己开门了"))
        Thread.sleep(600) // the double-tap guard
        details.findViewById<View>(AppResources.ViewIds.widget_nine_pic0).performClick()
        val browser = Robolectric.buildActivity(MediaBrowseActivity::class.java, startOf(MediaBrowseActivity::class.java)).setup()
        PostScreens.idle()
        // what the video page records for 4 s watched of a 6 s clip: played seconds, the player's duration in ms
        MediaStatistics.addVideoStats(postId("我家猫会自己开门了"), 4, 6000)
        browser.pause().stop().destroy()
        @Suppress("UNCHECKED_CAST")
        fun labels() = server.statEvents().flatMap { (it["params"] as Map<String, Any>)["Events"] as? List<Map<String, Any>> ?: emptyList() }
                .filter { it["EventID"] == 10000105L }.map { it["Label"] }
        assertTrue(waitFor { labels().contains("2") })
        assertFalse(labels().toString(), labels().contains("3"))
    }

    @Test
    fun profileWithoutAUserClosesWithItsToastAndAsksNothing() {
        val profile = org.robolectric.Robolectric.buildActivity(PersonalInfoActivity::class.java,
                android.content.Intent(app, PersonalInfoActivity::class.java).putExtra("key_user_id", -1L)).setup().get()
        // time for a request to answer, had one gone out for user -1
        repeat(10) { PostScreens.idle(); Thread.sleep(50) }
        assertTrue(profile.isFinishing)
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun authorLinkOpensTheProfileWithCountsAndPosts() {
        val details = details(postId("周末的晚霞，太美了"))
        Thread.sleep(600) // the double-tap guard
        details.findViewById<View>(R.id.post_list_item_user_layout).performClick()
        val profile = started(PersonalInfoActivity::class.java)
        val list = profile.findViewById<RecyclerView>(R.id.personal_info_recycler_view)
        assertTrue(waitFor { listTexts(list).contains("今天的沙雕日常") })
        val texts = listTexts(list)
        assertTrue(texts.toString(), texts.containsAll(listOf("小雨", "喜欢拍晚霞", "周末的晚霞，太美了", "今天的沙雕日常")))
        assertFalse(texts.contains("我家猫会自己开门了"))
        assertTrue(texts.toString(), texts.any { it.startsWith("帖子") && it.endsWith(" 2") })
    }

    @Test
    fun weiboPictureShareWhoseImageCannotBeLoadedReportsTheFailureAndCloses() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.sina.weibo" })
        val screen = Robolectric.buildActivity(SendToWeiBoActivity::class.java, Intent(app, SendToWeiBoActivity::class.java)
                .putExtra("resType", "img").putExtra("thumbUrl", server.baseUrl() + "/files/no_such_picture.png")).setup().get()
        assertTrue(waitFor { screen.isFinishing })
        assertEquals("微博分享失败", ShadowToast.getTextOfLatestToast())
    }
}

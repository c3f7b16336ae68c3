package com.dalneno.android.wefun.module.my

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.common.message.RxBus
import com.dalneno.android.wefun.AppApplication
import com.dalneno.android.wefun.MainActivity
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.module.common.activity.CommonWebViewActivity
import com.dalneno.android.wefun.module.my.MyTestSupport.app
import com.dalneno.android.wefun.module.my.MyTestSupport.next
import com.dalneno.android.wefun.module.my.MyTestSupport.openMyTab
import com.dalneno.android.wefun.module.my.MyTestSupport.rowTexts
import com.dalneno.android.wefun.module.my.MyTestSupport.server
import com.dalneno.android.wefun.module.my.MyTestSupport.signInOnLoginPage
import com.dalneno.android.wefun.module.my.MyTestSupport.text
import com.dalneno.android.wefun.module.my.MyTestSupport.waitFor
import com.dalneno.android.wefun.module.my.activity.AccoutManagerActivity
import com.dalneno.android.wefun.module.my.activity.MyCommentActivity
import com.dalneno.android.wefun.module.my.activity.MyLikeActivity
import com.dalneno.android.wefun.module.my.activity.MyMessageActivity
import com.dalneno.android.wefun.module.my.activity.SettingActivity
import com.dalneno.android.wefun.module.post.activity.PersonalInfoActivity
import com.vellano.account.login.AccountManager
import com.vellano.account.login.api.LoginSession
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** The "My" tab and the screens its rows open, against the local server. */
@RunWith(RobolectricTestRunner::class)
class MyTabTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() = MyTestSupport.startServer()

        @AfterClass @JvmStatic
        fun stopServer() = MyTestSupport.stopServer()
    }

    @Before @After
    fun clearSession() = MyTestSupport.clearSession()

    /** The My tab after signing in from its header, with the counts loaded. */
    private fun signedInMyTab(phone: String = MyTestSupport.PHONE): MainActivity {
        val main = openMyTab()
        // taps closer together than the app's double-tap guard (500 ms of wall time) are dropped
        Thread.sleep(600)
        main.findViewById<View>(R.id.my_user_layout).performClick()
        signInOnLoginPage(phone)
        waitFor("counts") { text(main, R.id.my_post_num) != "--" }
        return main
    }

    private fun openRow(main: MainActivity, position: Int) {
        val menu = main.findViewById<RecyclerView>(R.id.my_recycler_view)
        rowTexts(menu)
        menu.getChildAt(position).findViewById<View>(R.id.my_item_layout).performClick()
    }

    private fun waitForRows(list: RecyclerView, what: String, cond: (List<String>) -> Boolean): List<String> {
        var rows = emptyList<String>()
        waitFor(what) { rows = rowTexts(list); cond(rows) }
        return rows
    }

    @Test
    fun loggedOutHeaderShowsDashesAndTheLoginText() {
        val main = openMyTab()
        assertEquals("登录/注册", text(main, R.id.my_user_name))
        assertEquals("欢迎来到wefun", text(main, R.id.my_signature))
        assertEquals("--", text(main, R.id.my_post_num))
        assertEquals("--", text(main, R.id.my_like_num))
        assertEquals(listOf("我的帖子", "我的评论", "我的赞", "消息中心", "设置"),
                rowTexts(main.findViewById(R.id.my_recycler_view)))
    }

    @Test
    fun aSavedLoginIsRestoredAtTheNextStart() {
        LoginAuthen.instance.login(null)
        signInOnLoginPage()
        val nickname = LoginAuthen.instance.currentUser.nickName
        // a new start: the preferences are kept, nothing is left in memory
        AccountManager.getInstance().session = null
        LoginSession.setSessionId(null)
        (app as AppApplication).onCreate()
        val main = openMyTab()
        waitFor("restored login") { text(main, R.id.my_user_name) == nickname }
    }

    @Test
    fun loggedInHeaderShowsTheCountsTheServerHolds() {
        val main = signedInMyTab()
        // other tests of this class rename the user and change the signature on the shared server
        val user = server.users().first { it["phone"] == MyTestSupport.PHONE }
        assertEquals(user["nickname"], text(main, R.id.my_user_name))
        assertEquals(user["signature"], text(main, R.id.my_signature))
        val own = server.posts().filter { it["AuthorPandaUid"] == 1001L && it["Deleted"] == false }
        assertEquals(own.size.toString(), text(main, R.id.my_post_num))
        assertEquals("2", text(main, R.id.my_like_num))
    }

    @Test
    fun myCommentsListsTheUsersCommentsAndDeletesOne() {
        openRow(signedInMyTab(), 1)
        val screen = next(MyCommentActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.my_comment_recycler_view)
        val rows = waitForRows(list, "my comments") { it.contains("回复@糖糖：海边") }
        assertTrue(rows.contains("哈哈哈哈太聪明了"))
        val first = list.getChildAt(0)
        Thread.sleep(600) // the double-tap guard, as for the header
        first.findViewById<View>(R.id.my_comment_delete).performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.right_button).performClick()
        waitFor("deleted") { ShadowToast.getTextOfLatestToast() == "评论已删除" }
        assertEquals(1, server.comments().count { it["AuthorPandaUid"] == 1001L && it["Deleted"] == false })
    }

    @Test
    fun myLikesListsTheLikedPosts() {
        openRow(signedInMyTab(), 2)
        val screen = next(MyLikeActivity::class.java)
        val rows = waitForRows(screen.findViewById(R.id.my_like_recycler_view), "my likes") { it.isNotEmpty() }
        assertTrue(rows.toString(), rows.contains("我家猫会自己开门了"))
        assertFalse(rows.contains("周末的晚霞，太美了"))
    }

    @Test
    fun messageCentreSummarisesAndItsLikesEntryOpensTheLikeList() {
        openRow(signedInMyTab(), 3)
        val centre = next(MyMessageActivity::class.java)
        assertEquals("消息中心", text(centre, R.id.common_top_title_view))
        val list = centre.findViewById<RecyclerView>(R.id.my_message_recycler_view)
        val rows = waitForRows(list, "centre") { it.contains("赞") }
        assertTrue(rows.toString(), rows.contains("有2个新的赞"))
        val likesEntry = (0 until list.childCount).map { list.getChildAt(it) }
                .first { row -> row.findViewById<TextView>(R.id.message_list_item_user_name).text == "赞" }
        Thread.sleep(600) // the double-tap guard, as for the header
        likesEntry.findViewById<View>(R.id.message_list_item_content).performClick()
        val likes = next(MyMessageActivity::class.java)
        assertEquals("赞", text(likes, R.id.common_top_title_view))
        val likeRows = waitForRows(likes.findViewById(R.id.my_message_recycler_view), "likes") { it.isNotEmpty() }
        assertEquals(2, likeRows.count { it == "赞了你的帖子" })
    }

    @Test
    fun openingTheMessageCentreReadsTheMessagesItLists() {
        // 阿木 (1002): no other test here reads its messages
        val main = signedInMyTab("13800000002")
        val messagesRow = main.findViewById<RecyclerView>(R.id.my_recycler_view).getChildAt(3)
        waitFor("unread dot") { messagesRow.findViewById<View>(R.id.my_item_red_point_tips).visibility == View.VISIBLE }
        openRow(main, 3)
        waitForRows(next(MyMessageActivity::class.java).findViewById(R.id.my_message_recycler_view), "centre") { it.isNotEmpty() }
        assertEquals(listOf(1), server.messages().filter { it["touid"] == 1002L }.map { it["readstatus"] }.distinct())
    }

    @Test
    fun settingsSwitchWritesThePrefAndClearCacheToasts() {
        openRow(openMyTab(), 4)
        val settings = next(SettingActivity::class.java)
        val prefs = app.getSharedPreferences("common_sp", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("KEY_SETTING_ONLY_WIFI_AUTO", true))
        settings.findViewById<View>(R.id.setting_wifi).performClick()
        assertFalse(prefs.getBoolean("KEY_SETTING_ONLY_WIFI_AUTO", true))
        assertEquals(View.GONE, settings.findViewById<View>(R.id.setting_logout).visibility)
        settings.findViewById<View>(R.id.setting_cache_clear).performClick()
        assertEquals("正在清除缓存…", ShadowToast.getTextOfLatestToast())
        waitFor("cleared") { ShadowToast.getTextOfLatestToast() == "缓存已清除" }
    }

    @Test
    fun updateRowAsksTheUpdateServerInsteadOfClearingTheCache() {
        openRow(openMyTab(), 4)
        val settings = next(SettingActivity::class.java)
        settings.findViewById<View>(R.id.setting_update).performClick()
        waitFor("update answer") { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun rulesRowOpensTheWebPageAndBackClosesIt() {
        openRow(openMyTab(), 4)
        next(SettingActivity::class.java).findViewById<View>(R.id.setting_rule).performClick()
        val page = next(CommonWebViewActivity::class.java)
        assertEquals("社区规范", text(page, R.id.common_top_title_view))
        assertEquals("http://service.example/wefun/rule.html", page.intent.getStringExtra("URL"))
        page.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(page.isFinishing)
    }

    @Test
    fun accountManagerShowsTheMaskedPhoneAndRenames() {
        val main = signedInMyTab()
        openRow(main, 4)
        next(SettingActivity::class.java).findViewById<View>(R.id.setting_account).performClick()
        val screen = next(AccoutManagerActivity::class.java)
        assertEquals("绑定手机：138****0001", text(screen, R.id.accout_manager_bind_tel))
        screen.findViewById<View>(R.id.accout_manager_current_accout).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edit).setText("晚霞小雨")
        dialog.findViewById<TextView>(R.id.right_button).performClick()
        waitFor("renamed") { server.users().any { it["phone"] == MyTestSupport.PHONE && it["nickname"] == "晚霞小雨" } }
        assertEquals("晚霞小雨", text(screen, R.id.accout_manager_current_accout))
    }

    @Test
    fun editProfileSavesTheChangedSignature() {
        signedInMyTab()
        val screen = MyTestSupport.startUserEdit()
        assertEquals(server.users().first { it["phone"] == MyTestSupport.PHONE }["signature"], text(screen, R.id.user_edit_signature))
        screen.findViewById<View>(R.id.user_edit_signature_layout).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edit).setText("看海的日子")
        dialog.findViewById<TextView>(R.id.right_button).performClick()
        screen.findViewById<View>(R.id.user_edit_finish).performClick()
        waitFor("saved") { screen.isFinishing }
        assertEquals("资料已保存", ShadowToast.getTextOfLatestToast())
        assertEquals("看海的日子", LoginAuthen.instance.currentUser.signature)
    }

    @Test
    fun editProfileKeepsANewAvatarAloneOnTheServer() {
        signedInMyTab()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED) // where the crops go, as on a phone
        val screen = MyTestSupport.startUserEdit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        screen.findViewById<View>(R.id.user_edit_modify_avatar).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.gallery).performClick()
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivity, Activity.RESULT_OK,
                Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)))
        screen.findViewById<View>(R.id.user_edit_finish).performClick()
        waitFor("saved") { screen.isFinishing }
        val head = server.files().keys.last { it.startsWith("head_1001_") }
        assertEquals(server.baseUrl() + "/files/" + head, server.users().first { it["phone"] == MyTestSupport.PHONE }["faceicon"])
    }

    @Test
    fun editProfileUploadsAnAvatarCroppedToAContentUri() {
        signedInMyTab()
        // as on a phone, a path that holds no image decodes to nothing
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val crop = Uri.parse("content://media/external/images/media/7")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(app.contentResolver).registerInputStream(crop, ByteArrayInputStream(png.toByteArray()))
        val before = server.files().keys.toSet()
        val screen = MyTestSupport.startUserEdit()
        // the crop app's answer to the screen's crop request (3): the cropped image's content uri
        screen.onActivityResult(3, Activity.RESULT_OK, Intent().setData(crop))
        screen.findViewById<View>(R.id.user_edit_finish).performClick()
        waitFor("saved") { screen.isFinishing }
        val head = (server.files().keys - before).single { it.startsWith("head_1001_") }
        assertEquals(server.baseUrl() + "/files/" + head, server.users().first { it["phone"] == MyTestSupport.PHONE }["faceicon"])
    }

    @Test
    fun editProfileSyncsTheNewAvatarWithTheOtherChanges() {
        signedInMyTab()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val screen = MyTestSupport.startUserEdit()
        // the crop app's answer to the screen's crop request (3): the cropped head image (a FileProvider
        // uri for the crop request would be cached with this test's folders for the later tests)
        screen.onActivityResult(3, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)))
        for ((row, value) in listOf(R.id.user_edit_nickname_layout to "小雨点", R.id.user_edit_signature_layout to "晚霞很美")) {
            screen.findViewById<View>(row).performClick()
            ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.edit).setText(value)
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.right_button).performClick()
        }
        screen.findViewById<View>(R.id.user_edit_finish).performClick()
        waitFor("saved") { screen.isFinishing }
        // the uploaded head image is what the profile sync sent and what the app's user holds
        val file = server.files().keys.last { it.startsWith("head_") }
        val user = server.users().first { it["phone"] == MyTestSupport.PHONE }
        assertTrue(LoginAuthen.instance.currentUser.avatarUrl, LoginAuthen.instance.currentUser.avatarUrl.endsWith(file))
        assertTrue(user.toString(), user["faceicon"].toString().endsWith(file) && user["nickname"] == "小雨点")
    }

    @Test
    fun ownProfileReloadedOnLoginListsEachPostOnce() {
        val main = signedInMyTab()
        Thread.sleep(600) // the double-tap guard
        main.findViewById<View>(R.id.my_user_layout).performClick()
        val profile = next(PersonalInfoActivity::class.java)
        val list = profile.findViewById<RecyclerView>(R.id.personal_info_recycler_view)
        val tips = profile.findViewById<View>(R.id.personal_info_tips_view)
        waitFor("posts") { rowTexts(list).contains("今天的沙雕日常") && tips.visibility != View.VISIBLE }
        val rows = list.adapter!!.itemCount
        RxBus.getInstance().send(LoginAuthen.LoginEvent())
        // the reload shows the loading tip until its page has come in
        assertEquals(View.VISIBLE, tips.visibility)
        waitFor("reload") { tips.visibility != View.VISIBLE }
        assertEquals(rowTexts(list).toString(), rows, list.adapter!!.itemCount)
    }
}

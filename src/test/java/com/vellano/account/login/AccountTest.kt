package com.vellano.account.login

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.MotionEvent
import android.widget.Button
import android.widget.ImageView
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import android.widget.EditText
import android.widget.TextView
import android.webkit.WebView
import com.dalneno.android.common.message.RxBus
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.http.HttpManager
import com.vellano.account.login.api.AccountLogin
import com.vellano.account.login.api.LoginSession
import com.vellano.account.login.model.UserInfo
import com.vellano.account.login.crop.CropActivity
import com.vellano.account.login.crop.CropImageView
import com.vellano.account.login.crop.HighlightView
import com.vellano.account.login.config.LoginConfig
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stub.server.LocalServer
import com.dalneno.android.wefun.R

/** The account module's screens against the local server, as the app opens them through LoginAuthen and AccountManager. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest {
    companion object {
        lateinit var server: LocalServer

        fun newPhone() = "139" + (10000000..99999999).random()

        @BeforeClass @JvmStatic
        fun startServer() {
            server = LocalServer.start(0)
            System.setProperty("wefun.server", server.baseUrl())
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.stop()
            System.clearProperty("wefun.server")
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun clear() = AccountLogin.clearSession(app)

    @After
    fun logoutLocally() = AccountLogin.clearSession(app)

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what (toast: ${ShadowToast.getTextOfLatestToast()})" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    private fun user(phone: String) = server.users().first { it["phone"] == phone }

    private fun <T : Activity> open(cls: Class<T>, intent: Intent): T {
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.tap(id: Int) = findViewById<TextView>(id).performClick()

    /** The phone number field and the send-code button of RegisterOrBindActivity, then the code the server holds. */
    private fun sendCode(screen: Activity, phone: String) {
        screen.type(R.id.input_user_name, phone)
        screen.tap(R.id.send_check_code)
        waitFor("sms code") { screen.findViewById<TextView>(R.id.send_check_code).text.startsWith("重新获取") }
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast())
        screen.type(R.id.input_check_code, server.smsCode(phone))
    }

    /** Registers a new phone user from the login page's register button; returns the phone. */
    private fun register(password: String = "abc123"): Pair<String, UserInfoActivity> {
        val phone = newPhone()
        AccountManager.getInstance().openLoginPage(app, null, null)
        val login = open(MainActivity::class.java, shadowOf(app).nextStartedActivity)
        login.tap(R.id.top_pannel_register)
        val screen = open(RegisterOrBindActivity::class.java, shadowOf(login).nextStartedActivity)
        sendCode(screen, phone)
        screen.type(R.id.input_password, password)
        screen.tap(R.id.bind_phone_number)
        waitFor("register") { screen.isFinishing }
        return phone to open(UserInfoActivity::class.java, shadowOf(screen).nextStartedActivity)
    }

    /** A registered user who finished (skipped) the profile step: logged in. */
    private fun loggedInUser(password: String = "abc123"): String {
        val (phone, profile) = register(password)
        waitFor("user loaded") { AccountManager.getInstance().session != null }
        profile.tap(R.id.top_pannel_skip)
        waitFor("profile skipped") { profile.isFinishing }
        return phone
    }

    private fun loginPage(): MainActivity {
        return open(MainActivity::class.java, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun passwordLoginSendsTheLoginEvent() {
        val phone = loggedInUser("pass_01")
        AccountLogin.clearSession(app)
        val events = RxBus.getInstance().observeType(LoginAuthen.LoginEvent::class.java).test()
        var loggedIn: UserInfo? = null
        LoginAuthen.instance.login(object : LoginAuthen.LoginCallback {
            override fun onSuccess(userInfo: UserInfo?) { loggedIn = userInfo }
            override fun onCancel() {}
        })
        val page = loginPage()
        page.type(R.id.input_user_name, phone)
        page.type(R.id.input_password, "pass_01")
        page.tap(R.id.submit_login)
        waitFor("login") { page.isFinishing }
        assertEquals(1, events.valueCount())
        assertTrue(LoginAuthen.instance.isLoggedIn)
        assertEquals(phone, loggedIn!!.phoneNumber)
        assertEquals(user(phone)["id"], LoginAuthen.instance.currentUser.userId)
        waitFor("login stat") { server.statEvents().any { it["path"].toString().endsWith("api2.ashx") } }
    }

    @Test
    fun wrongPasswordIsRefused() {
        val phone = loggedInUser("pass_02")
        AccountLogin.clearSession(app)
        var cancelled = false
        LoginAuthen.instance.login(object : LoginAuthen.LoginCallback {
            override fun onSuccess(userInfo: UserInfo?) {}
            override fun onCancel() { cancelled = true }
        })
        val page = loginPage()
        page.type(R.id.input_user_name, phone)
        page.type(R.id.input_password, "pass_03")
        page.tap(R.id.submit_login)
        waitFor("refused") { cancelled }
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast())
        assertFalse(LoginAuthen.instance.isLoggedIn)
        assertFalse(page.isFinishing)
    }

    @Test
    fun autoLoginRestoresTheSessionForRequests() {
        val phone = loggedInUser()
        val oldSession = LoginSession.getSessionId()
        // a new start: nothing in memory but the saved user id and auto-login token
        AccountManager.getInstance().session = null
        LoginSession.setSessionId(null)
        LoginAuthen.instance.initConfig(app)
        assertTrue(LoginAuthen.instance.isLoggedIn)
        assertEquals(phone, LoginAuthen.instance.currentUser.phoneNumber)
        assertNotNull(LoginSession.getSessionId())
        assertFalse(oldSession == LoginSession.getSessionId())
        assertEquals(LoginSession.getSessionId(), HttpManager.getInstance().config.sessionId)
    }

    @Test
    fun registerBySmsCode() {
        val (phone, profile) = register("reg_pass")
        assertEquals("reg_pass", user(phone)["password"])
        assertTrue(profile.intent.getBooleanExtra("isShowChangeUserHeader", false))
        assertEquals(LoginSession.getUserId(app), user(phone)["id"])
    }

    @Test
    fun sendCodeStartsTheCountdown() {
        AccountManager.getInstance().openLoginPage(app, null, null)
        val login = loginPage()
        login.tap(R.id.top_pannel_register)
        val screen = open(RegisterOrBindActivity::class.java, shadowOf(login).nextStartedActivity)
        screen.type(R.id.input_user_name, "1380000")
        screen.tap(R.id.send_check_code)
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast())
        sendCode(screen, newPhone())
        val button = screen.findViewById<TextView>(R.id.send_check_code)
        assertEquals("重新获取(60)", button.text.toString())
        assertFalse(button.isClickable)
        ShadowLooper.idleMainLooper(62, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("获取验证码", button.text.toString())
        assertTrue(button.isClickable)
    }

    @Test
    fun resetPasswordThenLoginWithIt() {
        val phone = loggedInUser("old_pass")
        AccountLogin.clearSession(app)
        AccountManager.getInstance().openLoginPage(app, null, null)
        val login = loginPage()
        login.tap(R.id.forget_password)
        val screen = open(RegisterOrBindActivity::class.java, shadowOf(login).nextStartedActivity)
        assertEquals("重置密码", screen.findViewById<TextView>(R.id.top_pannel_register).text.toString())
        sendCode(screen, phone)
        screen.type(R.id.input_password, "new_pass")
        screen.tap(R.id.bind_phone_number)
        waitFor("reset") { screen.isFinishing }
        assertEquals("密码重置成功，请重新登录", ShadowToast.getTextOfLatestToast())
        assertEquals("new_pass", user(phone)["password"])
        val again = loginPage()
        again.type(R.id.input_user_name, phone)
        again.type(R.id.input_password, "new_pass")
        again.tap(R.id.submit_login)
        waitFor("login") { again.isFinishing }
        assertTrue(LoginAuthen.instance.isLoggedIn)
    }

    @Test
    fun bindAnotherPhone() {
        val phone = loggedInUser()
        val other = newPhone()
        val home = Robolectric.buildActivity(com.dalneno.android.wefun.MainActivity::class.java).setup().get()
        AccountManager.getInstance().openRegisterOrBind(home)
        val screen = open(RegisterOrBindActivity::class.java, shadowOf(home).nextStartedActivity)
        sendCode(screen, other)
        screen.tap(R.id.bind_phone_number)
        waitFor("bind") { screen.isFinishing }
        assertEquals("手机号绑定成功", ShadowToast.getTextOfLatestToast())
        assertEquals(other, AccountManager.getInstance().session.phoneNumber)
        assertEquals(user(other)["id"], server.users().first { it["username"] == phone }["id"])
    }

    @Test
    fun changePasswordKeepsTheRules() {
        val phone = loggedInUser("first_1")
        AccountManager.getInstance().openChangePassword(app)
        val screen = open(ChangePasswordActivity::class.java, shadowOf(app).nextStartedActivity)
        screen.type(R.id.input_old_password, "first_1")
        screen.type(R.id.input_new_password, "12345")
        screen.tap(R.id.submit_new_password)
        assertEquals("密码至少要6位", ShadowToast.getTextOfLatestToast())
        screen.type(R.id.input_new_password, "second-2")
        screen.tap(R.id.submit_new_password)
        assertEquals("密码只能包含数字、字母、下划线、小数点", ShadowToast.getTextOfLatestToast())
        screen.type(R.id.input_new_password, "Second.2_")
        screen.tap(R.id.submit_new_password)
        waitFor("changed") { screen.isFinishing }
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast())
        assertEquals("Second.2_", user(phone)["password"])
    }

    @Test
    fun wrongOldPasswordKeepsThePassword() {
        val phone = loggedInUser("first_2")
        AccountManager.getInstance().openChangePassword(app)
        val screen = open(ChangePasswordActivity::class.java, shadowOf(app).nextStartedActivity)
        screen.type(R.id.input_old_password, "first_3")
        screen.type(R.id.input_new_password, "second_3")
        screen.tap(R.id.submit_new_password)
        waitFor("answer") { ShadowToast.getTextOfLatestToast() == "原密码错误" }
        assertFalse(screen.isFinishing)
        assertEquals("first_2", user(phone)["password"])
    }

    @Test
    fun termsPageLoadsTheConfiguredUrl() {
        AccountManager.getInstance().openLoginPage(app, null, null)
        val login = loginPage()
        login.tap(R.id.login_service_info)
        val page = open(RegisterInfoActivity::class.java, shadowOf(login).nextStartedActivity)
        assertEquals("服务条款", page.findViewById<TextView>(R.id.top_pannel_title).text.toString())
        assertEquals(app.getString(R.string.config_login_service_url),
                shadowOf(page.findViewById<WebView>(R.id.profile_webview)).lastLoadedUrl)
    }

    @Test
    fun completeTheProfile() {
        val (phone, profile) = register()
        var result = -1
        AccountLogin.accountCallback = AccountLogin.ResultCallback { code, _ -> result = code }
        waitFor("user loaded") { profile.findViewById<EditText>(R.id.user_name).text.isNotEmpty() }
        assertEquals("用户" + phone.takeLast(4), profile.findViewById<EditText>(R.id.user_name).text.toString())
        profile.type(R.id.user_name, "小明")
        profile.tap(R.id.user_women)
        profile.tap(R.id.enter_po)
        waitFor("submitted") { profile.isFinishing }
        assertEquals(0, result)
        assertEquals("小明", user(phone)["nickname"])
        assertEquals("小明", AccountManager.getInstance().session.nickname)
    }

    @Test
    fun logoutClearsTheUserAndSendsTheEvent() {
        loggedInUser()
        val events = RxBus.getInstance().observeType(LoginAuthen.LoginEvent::class.java).test()
        val sessionId = LoginSession.getSessionId()
        val activity = Robolectric.buildActivity(com.dalneno.android.wefun.MainActivity::class.java).setup().get()
        LoginAuthen.instance.logout(activity)
        ShadowLooper.idleMainLooper()
        assertEquals(1, events.valueCount())
        assertFalse(LoginAuthen.instance.isLoggedIn)
        assertNull(LoginSession.getAutoLoginToken(app))
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast())
        assertFalse(sessionId == LoginSession.getSessionId())
    }

    @Test
    fun avatarFromTheGalleryThroughTheCrop() {
        val (phone, profile) = register()
        waitFor("user loaded") { AccountManager.getInstance().session != null }
        val picked = java.io.File(app.cacheDir, "picked.png")
        picked.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        profile.tap(R.id.change_user_header)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.current_img).performClick()
        shadowOf(profile).receiveResult(shadowOf(profile).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val cropIntent = shadowOf(profile).nextStartedActivity
        val crop = open(CropActivity::class.java, cropIntent)
        crop.tap(R.id.top_pannel_confirm)
        assertTrue(crop.isFinishing)
        shadowOf(profile).receiveResult(cropIntent, Activity.RESULT_OK, null)
        waitFor("avatar shown") { profile.findViewById<ImageView>(R.id.user_header).drawable != null }
        profile.tap(R.id.enter_po)
        waitFor("submitted") { profile.isFinishing }
        val face = user(phone)["faceicon"].toString()
        assertTrue(face, face.contains("/files/head_"))
        assertTrue(server.files().keys.any { face.endsWith(it) })
    }

    @Test
    fun cropFrameFollowsTheMoveAndTheCornerDrag() {
        val picked = java.io.File(app.cacheDir, "wide.png")
        picked.outputStream().use { Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val crop = open(CropActivity::class.java, Intent(app, CropActivity::class.java).putExtra("CUSTOM_URI", Uri.fromFile(picked)))
        val view = crop.findViewById<CropImageView>(R.id.content_pannel)
        val frame = view.getChildAt(1) as HighlightView
        val image = view.getChildAt(0).layoutParams as CropImageView.CropLayoutParams
        // the first square: the image's height, centred
        var left = image.x + (image.width - image.height) / 2f
        val top = image.y.toFloat()
        val step = 2f * frame.touchSize
        fun drag(x: Float, y: Float, dx: Float, dy: Float) = listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f)
                .forEach { (action, f) -> view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x + f * dx, y + f * dy, 0)) }
        drag(left + image.height / 2f, top + image.height / 2f, -step, 0f)
        assertFalse(frame.hitTopLeft(left, top))
        left -= step
        assertTrue(frame.hitTopLeft(left, top))
        drag(left, top, step, step)
        assertTrue(frame.hitTopLeft(left + step, top + step))
    }

    @Test
    fun profileEditsFromTheApp() {
        val phone = loggedInUser()
        val home = Robolectric.buildActivity(com.dalneno.android.wefun.MainActivity::class.java).setup().get()
        assertTrue(LoginAuthen.instance.updateNickname(home, "新名字"))
        assertEquals("新名字", user(phone)["nickname"])
        val url = LoginAuthen.instance.uploadAvatar(app, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888))
        assertEquals(url, LoginAuthen.instance.currentUser.avatarUrl)
        LoginAuthen.instance.currentUser.signature = "你好"
        assertTrue(LoginAuthen.instance.syncProfile(home))
        assertEquals("你好", user(phone)["signature"])
        assertEquals(url, user(phone)["faceicon"])
    }

    @Test
    fun weChatSignInRegistersANewAccount() {
        val users = server.users().size
        val entry = Robolectric.buildActivity(com.vellano.account.login.base.WeChatLoginActivity::class.java).setup().get()
        entry.onResp(SendAuth.Resp().apply { code = "wx-code-1"; state = "dian91_login"; errCode = BaseResp.ErrCode.ERR_OK })
        waitFor("third-party register") { entry.isFinishing }
        assertEquals(users + 1, server.users().size)
        assertEquals(UserInfoActivity::class.java.name, shadowOf(entry).nextStartedActivity.component!!.className)
        assertTrue(LoginSession.getUserId(app) > 0)
    }

    @Test
    fun qqAndWeiboSayNotInstalled() {
        AccountManager.getInstance().openLoginPage(app, null, null)
        val page = loginPage()
        page.tap(R.id.login_qq)
        ShadowLooper.idleMainLooper()
        assertEquals("QQ未安装", ShadowToast.getTextOfLatestToast())
        page.tap(R.id.lgoin_weibo)
        ShadowLooper.idleMainLooper()
        assertEquals("微博未安装", ShadowToast.getTextOfLatestToast())
        assertFalse(LoginAuthen.instance.isLoggedIn)
    }

    @Test
    fun visitorAutoLoginKeepsTheVisitorId() {
        assertTrue(AccountLogin.loginByDevice(app))
        val visitorId = LoginAuthen.instance.currentUser.userId
        assertTrue(visitorId < 0)
        AccountManager.getInstance().session = null
        LoginSession.setSessionId(null)
        assertTrue(AccountManager.getInstance().login(app))
        assertTrue(LoginAuthen.instance.currentUser.visitor)
        assertEquals(visitorId, LoginAuthen.instance.currentUser.userId)
    }

    @Test
    fun accountNumberLoginFallsBack() {
        val phone = loggedInUser("pass_91")
        AccountLogin.clearSession(app)
        LoginConfig.support91OnMainLoginPage = true
        try {
            var result = -1
            AccountManager.getInstance().openLoginPage(app, { _, code -> result = code }, null)
            val page = loginPage()
            assertEquals("手机号\\91账号", page.findViewById<EditText>(R.id.input_user_name).hint.toString())
            page.type(R.id.input_user_name, phone)
            page.type(R.id.input_password, "pass_92")
            page.tap(R.id.submit_login)
            waitFor("refused") { result == 4001 }
            assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast())
            page.type(R.id.input_password, "pass_91")
            page.tap(R.id.submit_login)
            waitFor("login") { page.isFinishing }
            assertEquals(0, result)
            assertTrue(LoginAuthen.instance.isLoggedIn)
        } finally {
            LoginConfig.support91OnMainLoginPage = false
        }
    }

    @Test
    fun newThirdPartyUserBindsAPhoneWhenRequired() {
        LoginConfig.loginEnabled = true
        try {
            val entry = Robolectric.buildActivity(com.vellano.account.login.base.WeChatLoginActivity::class.java).setup().get()
            entry.onResp(SendAuth.Resp().apply { code = "wx-code-2"; state = "dian91_login"; errCode = BaseResp.ErrCode.ERR_OK })
            waitFor("bind page") { entry.isFinishing }
            val screen = open(RegisterOrBindActivity::class.java, shadowOf(entry).nextStartedActivity)
            val phone = newPhone()
            sendCode(screen, phone)
            screen.tap(R.id.bind_phone_number)
            waitFor("bound") { screen.isFinishing }
            assertTrue(LoginAuthen.instance.isLoggedIn)
            assertEquals(phone, LoginAuthen.instance.currentUser.phoneNumber)
            assertEquals(LoginAuthen.instance.currentUser.userId, user(phone)["id"])
        } finally {
            LoginConfig.loginEnabled = false
        }
    }
}

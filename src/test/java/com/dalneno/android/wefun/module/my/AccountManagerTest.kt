package com.dalneno.android.wefun.module.my

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.module.my.activity.AccoutManagerActivity
import com.dalneno.android.wefun.module.my.activity.SettingActivity
import com.dalneno.android.wefun.module.my.activity.UserEditActivity
import org.robolectric.shadows.ShadowToast
import com.vellano.account.login.api.AccountLogin
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stub.server.LocalServer

/** The account manager as settings opens it for a signed-in user (the seeded 13800000001). */
@RunWith(RobolectricTestRunner::class)
class AccountManagerTest {
    companion object {
        lateinit var server: LocalServer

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

    @Before @After
    fun clearSession() = AccountLogin.clearSession(app)

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    private fun <T : android.app.Activity> next(cls: Class<T>): T {
        var intent: Intent? = shadowOf(app).nextStartedActivity
        while (intent != null && intent.component?.className != cls.name) intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun signIn() {
        LoginAuthen.instance.login(null)
        val page = next(com.vellano.account.login.MainActivity::class.java)
        page.findViewById<EditText>(R.id.input_user_name).setText("13800000001")
        page.findViewById<EditText>(R.id.input_password).setText("123456")
        page.findViewById<View>(R.id.submit_login).performClick()
        waitFor("login") { LoginAuthen.instance.isLoggedIn }
    }

    @Test
    fun editProfileSavesOnlyTheChangedSignature() {
        signIn()
        // started as the own profile page's edit button starts it: no extras
        val screen = Robolectric.buildActivity(UserEditActivity::class.java, Intent(app, UserEditActivity::class.java)).setup().get()
        assertEquals("喜欢拍晚霞", screen.findViewById<TextView>(R.id.user_edit_signature).text.toString())
        screen.findViewById<View>(R.id.user_edit_signature_layout).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edit).setText("看海的日子")
        dialog.findViewById<TextView>(R.id.right_button).performClick()
        screen.findViewById<View>(R.id.user_edit_finish).performClick()
        waitFor("saved") { screen.isFinishing }
        assertEquals("资料已保存", ShadowToast.getTextOfLatestToast())
        waitFor("synced") { server.users().any { it["phone"] == "13800000001" && it["signature"] == "看海的日子" } }
        assertEquals("小雨", server.users().first { it["phone"] == "13800000001" }["nickname"])
    }

    @Test
    fun showsTheMaskedPhoneAndRenames() {
        signIn()

        val settings = Robolectric.buildActivity(SettingActivity::class.java, Intent(app, SettingActivity::class.java)).setup().get()
        settings.findViewById<View>(R.id.setting_account).performClick()
        val screen = next(AccoutManagerActivity::class.java)
        assertEquals("绑定手机：138****0001", screen.findViewById<TextView>(R.id.accout_manager_bind_tel).text.toString())
        screen.findViewById<View>(R.id.accout_manager_current_accout).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edit).setText("晚霞小雨")
        dialog.findViewById<TextView>(R.id.right_button).performClick()
        waitFor("renamed") { server.users().any { it["phone"] == "13800000001" && it["nickname"] == "晚霞小雨" } }
        assertEquals("晚霞小雨", screen.findViewById<TextView>(R.id.accout_manager_current_accout).text.toString())
    }
}

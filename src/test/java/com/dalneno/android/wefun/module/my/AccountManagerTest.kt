package com.dalneno.android.wefun.module.my

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.module.my.activity.AccoutManagerActivity
import com.dalneno.android.wefun.module.my.activity.SettingActivity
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

    @Test
    fun showsTheMaskedPhoneAndRenames() {
        LoginAuthen.instance.login(null)
        val page = next(com.vellano.account.login.MainActivity::class.java)
        page.findViewById<EditText>(R.id.input_user_name).setText("13800000001")
        page.findViewById<EditText>(R.id.input_password).setText("123456")
        page.findViewById<View>(R.id.submit_login).performClick()
        waitFor("login") { LoginAuthen.instance.isLoggedIn }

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

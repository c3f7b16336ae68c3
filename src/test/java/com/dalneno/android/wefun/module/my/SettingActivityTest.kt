package com.dalneno.android.wefun.module.my

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.common.activity.CommonWebViewActivity
import com.dalneno.android.wefun.module.my.activity.SettingActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stub.server.LocalServer

/** Settings as the My tab's last row opens it (no extras), logged out, against the local server. */
@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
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

    private fun open() = Robolectric.buildActivity(SettingActivity::class.java, Intent(app, SettingActivity::class.java)).setup().get()

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    @Test
    fun wifiSwitchWritesThePrefAndClearCacheToasts() {
        val settings = open()
        val prefs = app.getSharedPreferences("common_sp", Context.MODE_PRIVATE)
        assertEquals("当前版本1.0.0", settings.findViewById<TextView>(R.id.setting_update_tip).text.toString())
        assertEquals(View.GONE, settings.findViewById<View>(R.id.setting_logout).visibility)
        settings.findViewById<View>(R.id.setting_wifi).performClick()
        assertFalse(prefs.getBoolean("KEY_SETTING_ONLY_WIFI_AUTO", true))
        settings.findViewById<View>(R.id.setting_wifi).performClick()
        assertTrue(prefs.getBoolean("KEY_SETTING_ONLY_WIFI_AUTO", false))
        settings.findViewById<View>(R.id.setting_cache_clear).performClick()
        assertEquals("正在清除缓存…", ShadowToast.getTextOfLatestToast())
        waitFor("cleared") { ShadowToast.getTextOfLatestToast() == "缓存已清除" }
    }

    /** Without a release the check says so; a newer one published is offered, downloaded and handed to the installer. */
    @Test
    fun updateRowAsksTheUpdateServerInsteadOfClearingTheCache() {
        val settings = open()
        settings.findViewById<View>(R.id.setting_update).performClick()
        waitFor("update answer") { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
        assertEquals(1, ShadowToast.shownToastCount())
        server.publishRelease("1.1.0", 2, "修复了一些问题", ByteArray(4096) { it.toByte() })
        settings.findViewById<View>(R.id.setting_update).performClick()
        waitFor("update dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.toString().contains("1.1.0"))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("installer") { shadowOf(app).peekNextStartedActivity()?.type == "application/vnd.android.package-archive" }
    }

    @Test
    fun rulesRowOpensTheRulesPage() {
        open().findViewById<View>(R.id.setting_rule).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CommonWebViewActivity::class.java.name, intent.component!!.className)
        assertEquals("http://service.example/wefun/rule.html", intent.getStringExtra("URL"))
        assertEquals("社区规范", intent.getStringExtra("TITLE"))
    }

    @Test
    fun recreatedSettingsHoldOneFragment() {
        val settings = Robolectric.buildActivity(SettingActivity::class.java, Intent(app, SettingActivity::class.java)).setup()
        settings.recreate()
        val fragments = settings.get().supportFragmentManager.fragments.filter { it.id == R.id.common_fragment_container }
        assertEquals(1, fragments.size)
    }
}

package com.dalneno.android.wefun.module.common

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.common.activity.CommonWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The in-app web page as the settings rows and message links open it (extras URL and TITLE). */
@RunWith(RobolectricTestRunner::class)
class CommonWebViewActivityTest {
    private fun open(intent: Intent) = Robolectric.buildActivity(CommonWebViewActivity::class.java, intent).setup().get()

    @Test
    fun showsTheTitleLoadsTheUrlAndBackCloses() {
        val intent = Intent(RuntimeEnvironment.getApplication(), CommonWebViewActivity::class.java)
                .putExtra(CommonWebViewActivity.getUrlKey(), "http://service.example/wefun/rule.html")
                .putExtra(CommonWebViewActivity.getTitleKey(), "社区规范")
        val page = open(intent)
        assertEquals("社区规范", page.findViewById<TextView>(R.id.common_top_title_view).text.toString())
        assertEquals(View.GONE, page.findViewById<View>(R.id.common_top_more_btn).visibility)
        assertEquals("http://service.example/wefun/rule.html", shadowOf(page.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl)
        page.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(page.isFinishing)
    }

    @Test
    fun opensWithoutExtras() {
        val page = open(Intent(RuntimeEnvironment.getApplication(), CommonWebViewActivity::class.java))
        assertEquals("", page.findViewById<TextView>(R.id.common_top_title_view).text.toString())
    }
}

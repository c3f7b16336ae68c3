package com.dalneno.android.wefun

import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dalneno.android.common.activity.ContentActivity
import com.ixretra.core.splash.SplashAdView
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import stub.server.LocalServer
import java.util.concurrent.TimeUnit

/** The splash ad at MainActivity's start, from the local server's plain ad list. */
@RunWith(RobolectricTestRunner::class)
class SplashAdTest {
    companion object {
        private lateinit var server: LocalServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = LocalServer.start(0)
            System.setProperty("wefun.server", server.baseUrl())
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            System.clearProperty("wefun.server")
            server.stop()
        }
    }

    private fun find(view: View): SplashAdView? = when (view) {
        is SplashAdView -> view
        is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    private fun <T> await(what: () -> T?): T {
        repeat(200) {
            ShadowLooper.idleMainLooper()
            what()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    private fun startWithSplash(): Pair<MainActivity, SplashAdView> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity to await { find(activity.window.decorView) }
    }

    private fun skipView(splash: SplashAdView): TextView =
            ((splash.getChildAt(1) as ViewGroup).let { it.getChildAt(it.childCount - 1) }) as TextView

    @Test
    fun splashShowsAndSkipHandsOnToTheMainScreen() {
        val (activity, splash) = startWithSplash()
        val skip = skipView(splash)
        assertEquals("跳过 3", skip.text.toString())
        skip.performClick()
        ShadowLooper.idleMainLooper()
        assertNull(find(activity.window.decorView))
        assertTrue(activity.findViewById<View>(R.id.main_tab_home).isShown)
    }

    @Test
    fun splashClosesAfterItsCountdown() {
        val (activity, splash) = startWithSplash()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals("跳过 1", skipView(splash).text.toString())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertNull(find(activity.window.decorView))
    }

    @Test
    fun withoutNetworkTheSplashTimesOutAfterTwoAndAHalfSeconds() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val cover = (activity.findViewById<ViewGroup>(android.R.id.content)).childCount
        ShadowLooper.idleMainLooper(2400, TimeUnit.MILLISECONDS)
        assertEquals(cover, activity.findViewById<ViewGroup>(android.R.id.content).childCount)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertEquals(cover - 1, activity.findViewById<ViewGroup>(android.R.id.content).childCount)
    }

    @Test
    fun clickOpensTheAdInTheAdBrowser() {
        val (activity, splash) = startWithSplash()
        (splash.getChildAt(0) as ImageView).performClick()
        ShadowLooper.idleMainLooper()
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(ContentActivity::class.java.name, intent.component!!.className)
        assertNull(find(activity.window.decorView))

        val browser = Robolectric.buildActivity(ContentActivity::class.java, intent).setup().get()
        val web = browser.findViewById<android.webkit.WebView>(R.id.ad_webview)
        assertEquals(server.baseUrl() + "/files/ad_landing.html", (shadowOf(web) as ShadowWebView).lastLoadedUrl)
        assertNotNull(intent.getStringExtra("ad"))
    }
}

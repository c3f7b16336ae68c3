package com.dalneno.android.wefun

import android.view.View
import android.view.ViewGroup
import com.ixretra.core.splash.SplashAdView
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stub.server.LocalServer

/** Ad show stats (vellano StatReporter) and the launch/event analytics (front, store, talmetec uploaders). */
@RunWith(RobolectricTestRunner::class)
class StatsTest {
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

    private fun <T> await(what: () -> T?): T {
        repeat(200) {
            ShadowLooper.idleMainLooper()
            what()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    @Suppress("UNCHECKED_CAST")
    private fun uploads(path: String, key: String): List<Map<String, Any>> = server.statEvents()
            .filter { it["path"] == path }.flatMap { ((it["params"] as Map<String, Any>)[key] as? List<Map<String, Any>>).orEmpty() }

    private fun find(view: View): SplashAdView? = when (view) {
        is SplashAdView -> view
        is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    @Test
    fun theSplashAdShowIsUploadedWhenItHandsOn() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val splash = await { find(activity.window.decorView) }
        ((splash.getChildAt(1) as ViewGroup).let { it.getChildAt(it.childCount - 1) }).performClick()
        val item = await { uploads("/action/commonaction/5", "items").firstOrNull() }
        assertEquals(1L, item["pId"])
        @Suppress("UNCHECKED_CAST")
        val shown = (item["con"] as List<Map<String, Any>>)[0]
        assertEquals(1L, shown["resId"])
        assertEquals(1L, shown["type"])
    }

    @Test
    fun launchAndLoggedEventsReachTheAnalyticsEndpoint() {
        val app = RuntimeEnvironment.getApplication() as AppApplication
        await { uploads("/api2.ashx", "Logins").firstOrNull() }
        app.logEvent(10000101, "like")
        val event = await { uploads("/api2.ashx", "Events").firstOrNull { it["EventID"] == 10000101L } }
        assertEquals("like", event["Label"])
    }
}

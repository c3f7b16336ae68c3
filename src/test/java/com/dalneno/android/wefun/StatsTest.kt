package com.dalneno.android.wefun

import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import com.ixretra.core.splash.SplashAdView
import com.vellano.stat.core.db.EventDatabase
import com.vellano.stat.upload.StatReporter
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stub.server.LocalServer
import java.net.URI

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

    @Test
    fun pageEventsStayQueuedWhenTheirUploadFails() {
        val context = RuntimeEnvironment.getApplication()
        val events = EventDatabase.getInstance(context)
        // registers the terminal while the server is up; the page has no events yet
        StatReporter.uploadEvents(context, true, 901)
        events.execSql(StatReporter.insertStartEventSql(901, 0, 77, 1, 4242L, 0, System.currentTimeMillis()))
        val port = URI(server.baseUrl()).port
        server.stop()
        try {
            StatReporter.uploadEvents(context, true, 901)
        } finally {
            server = LocalServer.start(port)
        }
        val left = events.rawQuery("select resId from events where pageId = 901").use { c -> List(c.count) { c.moveToNext(); c.getInt(0) } }
        assertEquals(listOf(77), left)
    }

    @Test
    fun loggedEventsAreSentWithoutThePhoneStatePermission() {
        val app = RuntimeEnvironment.getApplication() as AppApplication
        await { uploads("/api2.ashx", "Logins").firstOrNull() }
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setReadPhoneStatePermission(false)
        app.logEvent(10000102, "share")
        val event = await { uploads("/api2.ashx", "Events").firstOrNull { it["EventID"] == 10000102L } }
        assertEquals("share", event["Label"])
    }
}

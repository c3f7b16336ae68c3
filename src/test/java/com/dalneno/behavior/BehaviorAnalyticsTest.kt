package com.dalneno.behavior

import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.server.LocalServer

/** Behaviour events go to stats 2016; types 1-5 only for a signed-in user. */
@RunWith(RobolectricTestRunner::class)
class BehaviorAnalyticsTest {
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

    private fun uploads() = server.statEvents().filter { it["path"] == "/action.ashx/socialpostaction/2016" }
            .map { it["params"] as Map<*, *> }

    private fun awaitUpload(ot: Long): Map<*, *> {
        repeat(200) {
            uploads().firstOrNull { it["ot"] == ot }?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun aPageViewIsUploaded() {
        BehaviorAnalytics.recordPageView(RuntimeEnvironment.getApplication(), 4321)
        assertEquals("4321", awaitUpload(8)["oids"])
    }

    @Test
    fun aPostViewIsDroppedWhenNoOneIsSignedIn() {
        val app = RuntimeEnvironment.getApplication()
        BehaviorAnalytics.recordStart(app, 77)
        BehaviorAnalytics.recordShare(app, 78)
        awaitUpload(9)
        assertTrue(uploads().none { it["ot"] == 1L })
    }
}

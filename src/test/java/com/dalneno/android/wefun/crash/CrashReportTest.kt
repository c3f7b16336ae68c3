package com.dalneno.android.wefun.crash

import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.server.LocalServer

/** CrashReporter, installed by AppApplication, posts an uncaught exception to the reports endpoint. */
@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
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

    @Test
    fun anUncaughtExceptionIsPostedWithTraceDeviceAndUser() {
        val thread = Thread { throw IllegalStateException("test crash") }
        thread.start()
        thread.join()
        var info: String? = null
        for (i in 0 until 200) {
            info = server.crashReports().map { (it["params"] as Map<*, *>)["errorinfo"].toString() }
                    .firstOrNull { it.contains("test crash") }
            if (info != null) break
            Thread.sleep(25)
        }
        assertTrue(info!!.contains("at com.dalneno.android.wefun.crash.CrashReportTest"))
        assertTrue(info.endsWith("nickName=not login"))
    }

    @Test
    fun theReportHasReachedTheServerWhenThePreviousHandlerRuns() {
        var reportedBefore: Boolean? = null
        Thread.setDefaultUncaughtExceptionHandler { _, _ ->
            reportedBefore = server.crashReports().any { (it["params"] as Map<*, *>)["errorinfo"].toString().contains("handed-on crash") }
        }
        // keeps the handler above as the one it hands on to
        CrashReporter.install()
        val thread = Thread { throw IllegalStateException("handed-on crash") }
        thread.start()
        thread.join()
        assertEquals(true, reportedBefore)
    }
}

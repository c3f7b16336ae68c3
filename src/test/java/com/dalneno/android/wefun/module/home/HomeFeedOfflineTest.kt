package com.dalneno.android.wefun.module.home

import android.view.View
import android.widget.TextView
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.home.HomeFeedTest.Companion.idle
import com.dalneno.android.wefun.module.home.HomeFeedTest.Companion.list
import com.dalneno.android.wefun.module.home.HomeFeedTest.Companion.startHome
import com.dalneno.android.wefun.module.home.HomeFeedTest.Companion.waitForRows
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import stub.server.LocalServer
import java.net.URI

/** The home feed while the server is down: the no-network tip, and its retry once the server is back. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class HomeFeedOfflineTest {

    @Test
    fun showsTheNoNetworkTipAndRetryLoads() {
        val home = startHome()
        val tips = waitForTip(home)
        assertEquals("网络不给力，请检查网络", tips.findViewById<TextView>(R.id.common_tips_text).text.toString())

        server = LocalServer.start(port)
        tips.findViewById<View>(R.id.common_tips_button).performClick()
        assertTrue(waitForRows(home, 0) { it.isNotEmpty() }.isNotEmpty())
    }

    private fun waitForTip(home: com.dalneno.android.wefun.module.home.fragment.HomeFragment): View {
        for (i in 0 until 200) {
            idle()
            val button = list(home, 0).findViewById<View>(R.id.common_tips_button)
            if (button?.visibility == View.VISIBLE) return button.parent as View
            Thread.sleep(50)
        }
        throw AssertionError("no tip shown")
    }

    companion object {
        var server: LocalServer? = null
        var port = 0

        @BeforeClass
        @JvmStatic
        fun serverDown() {
            val down = LocalServer.start(0)
            port = URI(down.baseUrl()).port
            down.stop()
            System.setProperty("wefun.server", down.baseUrl())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server?.stop()
            System.clearProperty("wefun.server")
        }
    }
}

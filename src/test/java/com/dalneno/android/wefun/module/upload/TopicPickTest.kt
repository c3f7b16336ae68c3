package com.dalneno.android.wefun.module.upload

import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.wefun.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stub.server.LocalServer

/** The topic picker: categories (4011) and topics (4031) from the content host, and a retry while it can't be reached. */
@RunWith(RobolectricTestRunner::class)
class TopicPickTest {
    companion object {
        private var port = 0

        // The host is down when the picker first opens: its port is taken and given back.
        @BeforeClass @JvmStatic
        fun reservePort() {
            val s = LocalServer.start(0)
            System.setProperty("wefun.server", s.baseUrl())
            s.stop()
            port = s.baseUrl().substringAfterLast(':').trimEnd('/').toInt()
        }
    }

    private var server: LocalServer? = null

    @After
    fun tearDown() {
        server?.stop()
        System.clearProperty("wefun.server")
    }

    private fun <T> await(what: () -> T?): T {
        repeat(400) {
            ShadowLooper.idleMainLooper()
            what()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun retriesWhileOfflineThenPicksATopicForTheEditor() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val editor = Robolectric.buildActivity(UploadActivity::class.java).setup().visible().get()
        editor.findViewById<View>(R.id.tv_publish_topic).performClick()
        val retry = await { editor.findViewById<TextView>(R.id.common_tips_button)?.takeIf { it.visibility == View.VISIBLE } }

        server = LocalServer.start(port)
        shadowOf(connectivity).setActiveNetworkInfo(network)
        retry.performClick()
        val topics = await { editor.findViewById<RecyclerView>(R.id.rv_topic_list_view)?.takeIf { (it.adapter?.itemCount ?: 0) > 0 } }
        val categories = editor.findViewById<View>(R.id.cvv_category_view) as android.view.ViewGroup
        assertTrue(categories.childCount > 0)

        topics.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        topics.layout(0, 0, 720, 1280)
        val item = topics.findViewHolderForAdapterPosition(0)!!.itemView
        val name = item.findViewById<TextView>(R.id.tv_topic_name).text.toString()
        item.performClick()
        ShadowLooper.idleMainLooper()

        assertEquals("#$name", editor.findViewById<TextView>(R.id.tv_publish_topic).text.toString())
        assertEquals(0, editor.supportFragmentManager.backStackEntryCount)
    }
}

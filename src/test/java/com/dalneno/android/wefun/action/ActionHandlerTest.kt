package com.dalneno.android.wefun.action

import com.dalneno.android.common.activity.ContentActivity
import com.dalneno.android.wefun.module.post.activity.PostDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Ad click and message actions: web links, open-app, post details and wefun2019 links. */
@RunWith(RobolectricTestRunner::class)
class ActionHandlerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun aWebLinkOpensTheAdBrowser() {
        assertTrue(WefunActionHandler("http://127.0.0.1/page.html").execute())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ContentActivity::class.java.name, started.component!!.className)
        assertEquals("http://127.0.0.1/page.html", started.getStringExtra("url"))
    }

    @Test
    fun aPostActionOpensThePostDetails() {
        assertTrue(WefunActionHandler("[{\"action\":{\"func\":\"intent.post.detail\",\"resid\":55}}]").execute())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PostDetailsActivity::class.java.name, started.component!!.className)
        assertEquals(55L, started.getLongExtra("key_post_id", 0))
    }

    @Test
    fun aWefunLinkGoesThroughTheRouter() {
        assertTrue(WefunActionHandler("wefun2019://{\"act\":\"intent.post.detail\",\"resId\":\"9\"}").execute())
        assertEquals(9L, shadowOf(app).nextStartedActivity.getLongExtra("key_post_id", 0))
    }

    @Test
    fun anAppThatIsNotInstalledOpensItsDownloadPage() {
        val handler = WefunActionHandler("[{\"action\":{\"func\":\"intent.post.ad.open.app\",\"pkg\":\"com.example.none\",\"downloadurl\":\"http://127.0.0.1/app.apk\"}}]")
        assertTrue(handler.execute())
        assertEquals("http://127.0.0.1/app.apk", shadowOf(app).nextStartedActivity.getStringExtra("url"))
    }
}

package com.dalneno.android.wefun.uri

import android.content.Intent
import android.net.Uri
import com.dalneno.android.wefun.MainActivity
import com.dalneno.android.wefun.module.post.activity.PostDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder

/** wefun2019:// links through UriDeliveryActivity and UriRouter to MainActivity. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    private fun link(json: String) = Intent(Intent.ACTION_VIEW, Uri.parse("wefun2019://" + URLEncoder.encode(json, "utf-8")))

    @Test
    fun postLinkReachesMainActivityWithThePostId() {
        val intent = link("{\"act\":\"intent.post.detail\",\"resId\":123}")
        assertEquals(UriDeliveryActivity::class.java.name,
                RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val activity = Robolectric.buildActivity(UriDeliveryActivity::class.java, intent).setup().get()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(123L, started.getLongExtra("key_post_id", 0))
    }

    @Test
    fun recreatedMainActivityOpensTheLinkedPostOnce() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("key_post_id", 123L))
                .setup().recreate()
        val opened = generateSequence { shadowOf(app).nextStartedActivity }
                .count { it.component?.className == PostDetailsActivity::class.java.name }
        assertEquals(1, opened)
    }

    @Test
    fun anActIsStoppedAfter361LinksWithinAnHour() {
        val app = RuntimeEnvironment.getApplication()
        val intent = link("{\"act\":\"intent.comment.detail\",\"resId\":\"7\"}")
        repeat(361) { UriRouter.route(app, intent) }
        repeat(361) { assertEquals(7L, shadowOf(app).nextStartedActivity.getLongExtra("key_comment_id", 0)) }
        UriRouter.route(app, intent)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}

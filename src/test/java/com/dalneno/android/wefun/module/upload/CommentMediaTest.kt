package com.dalneno.android.wefun.module.upload

import android.Manifest
import android.graphics.Bitmap
import android.os.Message
import com.dalneno.android.common.message.RxBus
import com.dalneno.android.common.util.MediaFiles
import com.dalneno.android.wefun.comment.Comment
import com.dalneno.android.wefun.module.upload.file.PublishService
import com.vellano.account.login.AccountManager
import com.vellano.account.login.api.AccountLogin
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stub.server.LocalServer
import java.io.File
import java.io.FileOutputStream
import java.util.Collections

/** A comment with a picture, as the comment input publishes it: a temp comment first, then the confirmed one. */
@RunWith(RobolectricTestRunner::class)
class CommentMediaTest {
    companion object {
        lateinit var server: LocalServer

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
        repeat(1200) {
            ShadowLooper.idleMainLooper()
            what()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun commentWithAPictureShowsUnderThePost() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        AccountManager.getInstance().init(app, true)
        AccountLogin.clearSession(app)
        assertTrue(AccountLogin.loginByDevice(app))
        val events: MutableList<Message> = Collections.synchronizedList(ArrayList())
        val subscription = RxBus.getInstance().observeType(Message::class.java).subscribe { events.add(Message.obtain(it)) }

        val postId = server.posts().first()["PostId"].toString()
        val picture = File(MediaFiles.instance.mediaDir, "comment.png")
        FileOutputStream(picture).use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val info = UploadInfo(tempId = "c1", desc = "好看", opType = 3, resIdOfComment = postId,
                materials = arrayListOf(MediaItem(path = picture.absolutePath)))
        assertTrue(PublishService.instance.upload(null, info, null))

        val temp = await { events.firstOrNull { it.what == 100000 }?.obj as Comment? }
        assertEquals("c1", temp.tempId)
        val confirmed = await { events.firstOrNull { it.what == 100001 }?.obj as Comment? }
        subscription.dispose()
        AccountLogin.clearSession(app)
        assertEquals("c1", confirmed.tempId)
        assertEquals(1, confirmed.resources!!.size)
        assertTrue(server.comments().any { it["Content"] == "好看" || it.containsValue("好看") })
    }
}

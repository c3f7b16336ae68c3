package com.dalneno.android.wefun.module.upload

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Message
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.common.message.RxBus
import com.dalneno.android.common.util.MediaFiles
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.Post
import com.dalneno.android.wefun.db.AppDB
import com.dalneno.android.wefun.module.upload.file.PublishService
import com.vellano.account.login.AccountManager
import com.vellano.account.login.api.AccountLogin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stub.server.LocalServer
import java.io.File
import java.io.FileOutputStream
import java.util.Collections

/** A post whose upload cannot reach the server is kept as failed, and retry publishes it. */
@RunWith(RobolectricTestRunner::class)
class ResumeTest {
    companion object {
        private var server: LocalServer = LocalServer.start(0).also { System.setProperty("wefun.server", it.baseUrl()) }
        private val port = server.baseUrl().substringAfterLast(':').trimEnd('/').toInt()
    }

    private val events: MutableList<Message> = Collections.synchronizedList(ArrayList())
    private val subscription = RxBus.getInstance().observeType(Message::class.java).subscribe { events.add(Message.obtain(it)) }

    @After
    fun tearDown() {
        subscription.dispose()
        server.stop()
        System.clearProperty("wefun.server")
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
    fun failedPostIsKeptAndRetryPublishesIt() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        AccountManager.getInstance().init(app, true)
        assertTrue(AccountLogin.loginByDevice(app))

        val editor = Robolectric.buildActivity(UploadActivity::class.java).setup().visible().get()
        editor.findViewById<View>(R.id.tv_publish_topic).performClick()
        val topics = await { editor.findViewById<RecyclerView>(R.id.rv_topic_list_view)?.takeIf { (it.adapter?.itemCount ?: 0) > 0 } }
        topics.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        topics.layout(0, 0, 720, 1280)
        topics.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        ShadowLooper.idleMainLooper()

        val picture = File(MediaFiles.instance.mediaDir, "retry.png")
        FileOutputStream(picture).use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        editor.findViewById<View>(R.id.iv_img).performClick()
        val picker = shadowOf(editor).nextStartedActivityForResult
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK,
                Intent().putParcelableArrayListExtra("data", arrayListOf(MediaItem(path = picture.absolutePath))))

        server.stop()
        editor.findViewById<View>(R.id.tv_publish).performClick()
        val tempId = await { events.firstOrNull { it.what == 100005 }?.obj as String? }
        assertFalse(PublishService.instance.isPendingId(tempId))
        val row = AppDB.getInstance(app).materialDao.queryMaterialsByTopic(tempId).single()
        assertTrue(File(row.zipFile).exists())

        server = LocalServer.start(port)
        assertTrue(AccountLogin.loginByDevice(app))
        PublishService.instance.resumeUpload(tempId)
        val post = await { events.firstOrNull { it.what == 100004 }?.obj as Post? }
        assertEquals(tempId, post.tempId)
        assertEquals(1, post.resources!!.size)
        assertTrue(AppDB.getInstance(app).materialDao.queryMaterialsByTopic(tempId).isEmpty())
    }
}

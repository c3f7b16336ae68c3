package com.dalneno.android.wefun.module.upload

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Message
import android.view.View
import android.widget.EditText
import android.widget.TextView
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
import org.junit.BeforeClass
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
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** A post that fails on its way is kept as failed, and retry publishes it. */
@RunWith(RobolectricTestRunner::class)
class ResumeTest {
    companion object {
        private lateinit var server: LocalServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = LocalServer.start(0)
            System.setProperty("wefun.server", server.baseUrl())
        }
    }

    private val events: MutableList<Message> = Collections.synchronizedList(ArrayList())
    private val subscription = RxBus.getInstance().observeType(Message::class.java).subscribe { events.add(Message.obtain(it)) }

    @After
    fun tearDown() {
        subscription.dispose()
        AccountLogin.clearSession(RuntimeEnvironment.getApplication())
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

    /** The stored rows of a post; Room refuses the main thread. */
    private fun rows(tempId: String) = Executors.newSingleThreadExecutor().submit(Callable {
        AppDB.getInstance(RuntimeEnvironment.getApplication()).materialDao.queryMaterialsById(tempId)
    }).get()

    @Test
    fun failedPostIsKeptAndRetryPublishesIt() {
        val app = RuntimeEnvironment.getApplication()
        AccountManager.getInstance().init(app, true)
        AccountLogin.clearSession(app)
        assertTrue(AccountLogin.loginByDevice(app))

        val editor = Robolectric.buildActivity(UploadActivity::class.java).setup().visible().get()
        editor.findViewById<View>(R.id.tv_publish_topic).performClick()
        val topics = await { editor.findViewById<RecyclerView>(R.id.rv_topic_list_view)?.takeIf { (it.adapter?.itemCount ?: 0) > 0 } }
        topics.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        topics.layout(0, 0, 720, 1280)
        val topicItem = topics.findViewHolderForAdapterPosition(0)!!.itemView
        val topic = topicItem.findViewById<TextView>(R.id.tv_topic_name).text.toString()
        topicItem.performClick()
        ShadowLooper.idleMainLooper()

        val picture = File(MediaFiles.instance.mediaDir, "retry.png")
        FileOutputStream(picture).use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        editor.findViewById<View>(R.id.iv_img).performClick()
        val picker = shadowOf(editor).nextStartedActivityForResult
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK,
                Intent().putParcelableArrayListExtra("data", arrayListOf(MediaItem(path = picture.absolutePath))))
        editor.findViewById<EditText>(R.id.et_publish_content).setText("再试一次")

        // Without storage permission the pictures can't be packed: the post is kept, failed.
        editor.findViewById<View>(R.id.tv_publish).performClick()
        val tempId = await { events.firstOrNull { it.what == 100005 }?.obj as String? }
        assertFalse(PublishService.instance.isPendingId(tempId))
        assertEquals("再试一次", rows(tempId).single().content)

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        PublishService.instance.resumeUpload(tempId)
        val post = await { events.firstOrNull { it.what == 100004 }?.obj as Post? }
        assertEquals(tempId, post.tempId)
        assertTrue(server.posts().any { it["PostDesc"] == "再试一次" && it["TopicName"] == topic })
        assertTrue(rows(tempId).isEmpty())
    }
}

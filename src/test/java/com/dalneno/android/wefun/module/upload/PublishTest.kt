package com.dalneno.android.wefun.module.upload

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Message
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.common.message.RxBus
import com.dalneno.android.common.util.MediaFiles
import com.dalneno.android.wefun.MainActivity
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.Post
import com.vellano.account.login.AccountManager
import com.vellano.account.login.api.AccountLogin
import io.reactivex.disposables.Disposable
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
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

/** The post editor from MainActivity's publish button, through the publish chain, against the local server. */
@RunWith(RobolectricTestRunner::class)
class PublishTest {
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

    private val events: MutableList<Message> = Collections.synchronizedList(ArrayList())
    private lateinit var subscription: Disposable

    @Before
    fun signIn() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        AccountManager.getInstance().init(app, true)
        AccountLogin.clearSession(app)
        assertTrue(AccountLogin.loginByDevice(app))
        subscription = RxBus.getInstance().observeType(Message::class.java).subscribe { events.add(Message.obtain(it)) }
    }

    @After
    fun tearDown() {
        subscription.dispose()
        AccountLogin.clearSession(RuntimeEnvironment.getApplication())
    }

    private fun <T> await(seconds: Int = 20, what: () -> T?): T {
        repeat(seconds * 40) {
            ShadowLooper.idleMainLooper()
            what()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    private fun openEditor(): UploadActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.main_publish).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(UploadActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(UploadActivity::class.java, intent).setup().visible().get()
    }

    private fun pickFirstTopic(editor: UploadActivity): String {
        editor.findViewById<View>(R.id.tv_publish_topic).performClick()
        val list = await { editor.findViewById<RecyclerView>(R.id.rv_topic_list_view)?.takeIf { (it.adapter?.itemCount ?: 0) > 0 } }
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 1280)
        val item = list.findViewHolderForAdapterPosition(0)!!.itemView
        val name = item.findViewById<android.widget.TextView>(R.id.tv_topic_name).text.toString()
        item.performClick()
        ShadowLooper.idleMainLooper()
        return name
    }

    private fun confirmedPost(): Post = await(30) { events.firstOrNull { it.what == 100004 }?.obj as Post? }

    private fun png(name: String): String {
        val file = File(MediaFiles.instance.mediaDir, name)
        FileOutputStream(file).use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }

    @Test
    fun textPostWithTopicShowsOnTheServerAndInRecentPosts() {
        val editor = openEditor()
        editor.findViewById<EditText>(R.id.et_publish_content).setText("今天天气不错")
        val topic = pickFirstTopic(editor)
        assertEquals("#$topic", editor.findViewById<android.widget.TextView>(R.id.tv_publish_topic).text.toString())
        editor.findViewById<View>(R.id.tv_publish).performClick()

        val post = confirmedPost()
        assertEquals("今天天气不错", post.desc)
        assertTrue(server.posts().any { it["PostDesc"] == "今天天气不错" && it["TopicName"] == topic })
        assertTrue(editor.isFinishing)
    }

    @Test
    fun picturesGoThroughTheZipAndSegmentedUpload() {
        val editor = openEditor()
        pickFirstTopic(editor)
        editor.findViewById<View>(R.id.iv_img).performClick()
        val picker = shadowOf(editor).nextStartedActivityForResult
        assertEquals(MaterialPickActivity::class.java.name, picker.intent.component!!.className)
        val picked = arrayListOf(MediaItem(path = png("a.png")), MediaItem(path = png("b.png")))
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("data", picked))
        editor.findViewById<View>(R.id.tv_publish).performClick()

        val post = confirmedPost()
        assertEquals(2, post.resources!!.size)
        val files = server.files()
        post.resources!!.forEach { res -> assertTrue(files.keys.any { res.downloadLink.endsWith(it) }) }
    }
}

package com.dalneno.android.wefun.module.post

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.wefun.MainActivity
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.http.HttpManager
import com.vellano.account.login.AccountManager
import com.vellano.account.login.api.AccountLogin
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.server.LocalServer
import java.time.Duration

/** Shared steps of the post screen tests: the local server, starting screens the way the app does, reading them. */
object PostScreens {
    lateinit var server: LocalServer

    fun startServer() {
        server = LocalServer.start(0)
        System.setProperty("wefun.server", server.baseUrl())
    }

    fun stopServer() {
        System.clearProperty("wefun.server")
        server.stop()
    }

    val app get() = RuntimeEnvironment.getApplication()

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /** Idles the main looper until `done` holds (the requests answer on other threads), at most 10 s. */
    fun waitFor(done: () -> Boolean): Boolean {
        repeat(200) {
            idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    fun postId(desc: String) = (server.posts().first { it["PostDesc"] == desc }["PostId"] as Number).toLong()

    fun commentId(text: String) = (server.comments().first { it["CommentContent"] == text }["CommentId"] as Number).toLong()

    /**
     * MainActivity started with one extra, as links and messages start it, then closed again (its
     * home feed keeps the looper busy); returns the screen it opened.
     */
    fun <T : Activity> openFromMain(key: String, id: Long, cls: Class<T>): T {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra(key, id)).setup()
        val opened = started(cls)
        main.pause().stop().destroy()
        return opened
    }

    /** The Intent of the app's next start of this screen; other starts (the home screen's permission request) are skipped. */
    fun startOf(cls: Class<*>): Intent {
        var start: Intent? = null
        assertTrue(waitFor { start = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }; start != null })
        return start!!
    }

    /** The app's next start of this screen, started. */
    fun <T : Activity> started(cls: Class<T>): T = Robolectric.buildActivity(cls, startOf(cls)).setup().get()

    /** All texts of the list's rows (header, items, footer), read by scrolling through it. */
    fun listTexts(list: RecyclerView): List<String> {
        val texts = ArrayList<String>()
        for (position in 0 until (list.adapter?.itemCount ?: 0)) {
            list.scrollToPosition(position)
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 480, 800)
            for (i in 0 until list.childCount) texts(list.getChildAt(i)).forEach { if (it !in texts) texts.add(it) }
        }
        list.scrollToPosition(0)
        return texts
    }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** A device (visitor) sign-in on the local server, as the account module does it. */
    fun signIn(): Long {
        AccountManager.getInstance().init(app, true)
        AccountLogin.clearSession(app)
        assertTrue(AccountLogin.loginByDevice(app))
        LoginAuthen.instance.initConfig(app)
        return LoginAuthen.instance.currentUser.userId
    }

    fun signOut() = AccountLogin.clearSession(app)

    /** Publishes a post (or, with a parent, a comment) as the signed-in user; returns its id. */
    fun publish(desc: String, commentTo: Long = 0): Long {
        val helper = HttpManager.createBasicRequest(app).baseUrl("https://forum.example/action.ashx/socialpostaction/2001")
                .addParam("Desc", desc)
        if (commentTo != 0L) helper.addParam("CommentToResId", commentTo.toString())
        return JSONObject(helper.buildCall().execute(String::class.java).json).getLong("ResId")
    }
}

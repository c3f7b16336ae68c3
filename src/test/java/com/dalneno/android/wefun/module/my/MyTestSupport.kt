package com.dalneno.android.wefun.module.my

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.wefun.MainActivity
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.module.my.activity.UserEditActivity
import com.vellano.account.login.api.AccountLogin
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stub.server.LocalServer

/** Starting the app on the "My" tab, the seeded user's login, and the waits the local server needs. */
object MyTestSupport {
    /** A seeded account of the local server: 小雨 (id 1001). */
    const val PHONE = "13800000001"
    const val PASSWORD = "123456"

    lateinit var server: LocalServer

    fun startServer() {
        server = LocalServer.start(0)
        System.setProperty("wefun.server", server.baseUrl())
    }

    fun stopServer() {
        server.stop()
        System.clearProperty("wefun.server")
    }

    val app get() = RuntimeEnvironment.getApplication()

    fun clearSession() = AccountLogin.clearSession(app)

    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    /** MainActivity with its "My" tab selected. */
    fun openMyTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.main_tab_my).performClick()
        ShadowLooper.idleMainLooper()
        return main
    }

    /** The next started activity of the given class, created and resumed. */
    fun <T : Activity> next(cls: Class<T>): T {
        var intent: Intent? = shadowOf(app).nextStartedActivity
        while (intent != null && intent.component?.className != cls.name) {
            intent = shadowOf(app).nextStartedActivity
        }
        assertEquals(cls.name, intent?.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Signs in on the login page that the app has just opened, as a seeded user. */
    fun signInOnLoginPage(phone: String = PHONE) {
        val page = next(com.vellano.account.login.MainActivity::class.java)
        page.findViewById<EditText>(R.id.input_user_name).setText(phone)
        page.findViewById<EditText>(R.id.input_password).setText(PASSWORD)
        page.findViewById<View>(R.id.submit_login).performClick()
        waitFor("login") { LoginAuthen.instance.isLoggedIn && page.isFinishing }
    }

    /** The edit-profile screen, started as the profile page's edit button starts it (no extras). */
    fun startUserEdit(): UserEditActivity =
            Robolectric.buildActivity(UserEditActivity::class.java, Intent(app, UserEditActivity::class.java)).setup().get()

    fun text(root: Activity, id: Int): String = root.findViewById<TextView>(id).text.toString()

    /** The texts of every TextView in a list's rows. */
    fun rowTexts(list: RecyclerView): List<String> {
        val texts = ArrayList<String>()
        fun collect(v: View) {
            if (v is TextView && v.visibility == View.VISIBLE && v.text.isNotEmpty()) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        for (i in 0 until list.childCount) collect(list.getChildAt(i))
        return texts
    }
}

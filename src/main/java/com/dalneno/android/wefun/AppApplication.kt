package com.dalneno.android.wefun

import android.app.Application
import com.d.a.storage.EventSink
import com.dalneno.android.common.message.RxBus
import com.dalneno.android.common.report.api.StatReporter
import com.dalneno.android.wefun.crash.CrashReporter
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.net.validate.ResultValidator
import com.dalneno.android.wefun.util2.ThreadHandlers
import com.dalneno.executor.TaskExecutor
import com.dalneno.http.HttpConfig
import com.dalneno.http.HttpManager
import com.facebook.drawee.backends.pipeline.Fresco
import com.vellano.account.login.AccountManager
import com.vellano.analytics.AnalyticsAgent
import `in`.srain.cube.views.ptr.util.PtrLocalDisplay

/**
 * The app's Application: sets itself as [instance] first (preferences, crash reports and the action
 * handlers dereference it), then starts the shared services.
 */
open class AppApplication : Application() {

    companion object {
        lateinit var instance: AppApplication
            private set

        /** Set when the user chose to keep playing videos on mobile data for this run. */
        var initialized: Boolean = false
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        CrashReporter.install()
        Fresco.initialize(this)
        PtrLocalDisplay.init(this)
        // "wefun.server" (e.g. http://127.0.0.1:8123) sends every backend request to that server instead.
        val pid = getString(R.string.config_pid)
        HttpManager.getInstance().init(this, HttpConfig.Builder().setPid(pid).setAppKey(pid)
                .setServerUrl(System.getProperty("wefun.server")).addInterceptor(ResultValidator()).build())
        AccountManager.getInstance().init(this, false)
        LoginAuthen.instance.setContext(this)
        // A saved login is restored once, off the main thread; the screens hear of it on the main thread.
        TaskExecutor.executeConcurrently {
            LoginAuthen.instance.initConfig(this)
            if (LoginAuthen.instance.isLoggedIn) ThreadHandlers.mainHandler.post { RxBus.getInstance().send(LoginAuthen.LoginEvent()) }
        }
        AnalyticsAgent.setSink(EventSink(this))
        StatReporter.reportLaunch(this)
    }

    /** Records a page or action event under its numeric id. */
    fun logEvent(eventId: Int, label: String) {
        AnalyticsAgent.onEvent(this, eventId, label)
    }

    /** Records an item-exposure event from the lists. */
    fun trackEvent(eventId: Int, label: String) {
        logEvent(eventId, label)
    }
}

package com.dalneno.android.wefun

import android.app.Application
import com.d.a.storage.EventSink
import com.dalneno.android.common.report.api.StatReporter
import com.dalneno.android.wefun.net.validate.ResultValidator
import com.dalneno.http.HttpConfig
import com.dalneno.http.HttpManager
import com.facebook.drawee.backends.pipeline.Fresco
import com.vellano.analytics.AnalyticsAgent
import com.dalneno.android.wefun.login.LoginAuthen
import com.vellano.account.login.AccountManager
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
        Fresco.initialize(this)
        PtrLocalDisplay.init(this)
        // "wefun.server" (e.g. http://127.0.0.1:8123) sends every backend request to that server instead.
        val pid = getString(R.string.config_pid)
        HttpManager.getInstance().init(this, HttpConfig.Builder().setPid(pid).setAppKey(pid)
                .setServerUrl(System.getProperty("wefun.server")).addInterceptor(ResultValidator()).build())
        AnalyticsAgent.setSink(EventSink(this))
        StatReporter.reportLaunch(this)
        AccountManager.getInstance().init(this, false)
        LoginAuthen.instance.setContextIfNeeded(this)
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

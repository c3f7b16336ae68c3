/*
 * Carries out the actions behind SettingFragment. It reads and writes the
 * "KEY_SETTING_ONLY_WIFI_AUTO" preference, opens the account manager (starting login first when
 * needed), opens the rule and protocol pages in one shared web view activity, logs out, checks for
 * updates, and clears the media cache off the main thread. logout casts the held context to
 * Activity, so that call needs the presenter to have been built with an Activity.
 */
package com.dalneno.android.wefun.module.my.presenter

import android.app.Activity
import android.content.Context
import android.widget.Toast
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import com.dalneno.android.common.mvp.BasePresenter
import com.dalneno.android.common.util.MediaFiles
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.feature.main.home.module.update.UpdateChecker
import com.dalneno.android.wefun.util.FileUtils
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.module.common.activity.CommonWebViewActivity
import com.dalneno.android.wefun.module.my.activity.AccoutManagerActivity
import com.dalneno.android.wefun.module.my.fragment.SettingFragment
import com.dalneno.android.wefun.prefs.PrefValue
import org.jetbrains.anko.startActivity

/**
 * Description:页面设置
 */
class SettingPresenter(val context: Context) : BasePresenter<SettingFragment>() {
    /**
     * Passed to UpdateChecker.checkUpdate as its requestCode argument.
     */
    val updateRequestCode = 1

    /**
     * Both accessors build PrefValue with the same key and the same second argument, true, so a
     * write here is what isOnlyWifiAuto reads back.
     */
    fun setOnlyWifiAuto(onlyWifi: Boolean) {
        PrefValue("KEY_SETTING_ONLY_WIFI_AUTO", true).value = onlyWifi
    }

    fun isOnlyWifiAuto(): Boolean {
        val prefValue = PrefValue("KEY_SETTING_ONLY_WIFI_AUTO", true)
        // The value is cast to Boolean, so whatever is stored under this key must be a Boolean or
        // the cast fails.
        return prefValue.value as Boolean
    }

    fun openAccountManager() {
        val authen = LoginAuthen.instance
        // When the user is not logged in, this only starts login and returns; the account manager
        // does not open afterwards, so the user has to tap again.
        if (!authen.isLoggedIn) {
            authen.login(null)
            return
        }
        context.startActivity<AccoutManagerActivity>()
    }

    fun openRuleWebView() {
        // The page address and title go in as extras under the keys that CommonWebViewActivity
        // supplies, and both come from string resources.
        context.startActivity<CommonWebViewActivity>(
            CommonWebViewActivity.getUrlKey() to context.getString(R.string.config_rule_url),
            CommonWebViewActivity.getTitleKey() to context.getString(R.string.setting_rule))
    }

    fun openProtocolWebView() {
        context.startActivity<CommonWebViewActivity>(
            CommonWebViewActivity.getUrlKey() to context.getString(R.string.config_register_info_url),
            CommonWebViewActivity.getTitleKey() to context.getString(R.string.setting_protocol))
    }

    fun logout() {
        // The logout call comes before finish, so the logout runs while the activity is still
        // alive.
        LoginAuthen.instance.logout(context as Activity)
        (context as Activity).finish()
    }

    fun checkUpdate() {
        UpdateChecker.getChecker().checkUpdate(context, updateRequestCode)
    }

    fun clearCacheAsync() {
        // The first toast appears at once on the caller's thread. The deletion then runs on the io
        // scheduler, and the finish toast is posted back on the main thread.
        Toast.makeText(context, R.string.setting_cache_clearing, Toast.LENGTH_SHORT).show()
        Observable.create(CacheClearer)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<Boolean> {
                Toast.makeText(context, R.string.setting_cache_clear_finish, Toast.LENGTH_SHORT).show()
            })
    }

    /**
     * A stateless object, so one instance serves every clear. It deletes the cache directory, then
     * emits a single true and completes; the consumer ignores the value and only shows the toast.
     */
    private object CacheClearer : ObservableOnSubscribe<Boolean> {

        override fun subscribe(emitter: ObservableEmitter<Boolean>) {
            FileUtils.deletePath(MediaFiles.instance.cacheDir)
            emitter.onNext(true)
            emitter.onComplete()
        }
    }
}

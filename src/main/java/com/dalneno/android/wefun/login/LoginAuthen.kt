/*
 * Wraps the account SDK's AccountManager singleton for login, logout, profile edits and startup
 * session setup, and announces state changes as a LoginEvent with no payload on RxBus. A login
 * outcome reaches the caller by two routes: the result callback passed to openLoginPage, and
 * LoginCallbackAdapter for later session changes. Event listeners must read currentUser or
 * isLoggedIn themselves to learn the new state.
 */
package com.dalneno.android.wefun.login

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import com.vellano.account.login.AccountManager
import com.vellano.account.login.model.UserInfo
import com.vellano.account.login.api.AccountLogin
import com.dalneno.android.common.message.RxBus
import com.dalneno.android.wefun.util2.ThreadHandlers
import com.dalneno.stats.StatsReporter
import com.dalneno.executor.DeviceInfo
import com.dalneno.http.HttpManager

/**
 * Shared through instance. setContext must run before login, which passes the stored
 * context as it is.
 */
class LoginAuthen {
    /**
     * Stays null until setContext runs; both the login page and the stats report after a
     * successful login use whatever is stored here.
     */
    private var context: Context? = null

    fun setContext(ctx: Context) {
        context = ctx
    }

    fun login(callback: LoginCallback?) {
        // Result code 0 counts as success and 1 as cancel; any other code calls nothing on the
        // callback from this path.
        AccountManager.getInstance().openLoginPage(context, AccountLogin.ResultCallback { i, _ ->
            when (i) {
                0 -> {
                    RxBus.getInstance().send(LoginEvent())

                    // currentUser is read fresh from AccountManager on each access, after the event
                    // has been sent.
                    callback?.onSuccess(currentUser)

                    StatsReporter.getInstance().report(context, currentUser.userId, AccountManager.getInstance().sessionId)
                }
                1 -> callback?.onCancel()
            }
        }, LoginCallbackAdapter(callback))
    }

    val currentUser: UserInfo
        get() = AccountManager.getInstance().currentUserInfo

    val isLoggedIn: Boolean
    get() = AccountManager.getInstance().isLoggedIn

    fun initConfig(ctx: Context) {
        // Without a network no login is attempted and HttpConfig's session id is left unchanged.
        if (DeviceInfo.isNetworkAvailable(ctx)) {
            AccountManager.getInstance().login(ctx)
            // The session id is read right after login(ctx) returns and copied into the HTTP
            // config, which then carries it on requests.
            HttpManager.getInstance().config.setSessionId(AccountManager.getInstance().sessionId)
        }
    }

    fun logout(activity: Activity) {
        // Handler() binds to the calling thread's Looper, so logout must be called from a thread
        // that has one, such as the main thread.
        AccountManager.getInstance().logout(activity, Handler(), LogoutResultListener)
    }

    fun syncProfile(activity: Activity): Boolean {
        return AccountManager.getInstance().syncUserProfile(activity, ThreadHandlers.mainHandler)
    }

    fun uploadAvatar(ctx: Context, bitmap: Bitmap): String {
        // The bitmap is passed with the fixed format string png, and the returned String comes
        // straight from AccountManager.
        return AccountManager.getInstance().uploadAvatar(ctx, ThreadHandlers.mainHandler, bitmap, "png")
    }

    fun updateNickname(activity: Activity, nickName: String): Boolean {
        return AccountManager.getInstance().updateNickname(activity, ThreadHandlers.mainHandler, nickName)
    }

    companion object {

        /**
         * Created once, on first access, under a lock.
         */
        val instance: LoginAuthen by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { LoginAuthen() }

    }

    class LoginEvent

    interface LoginCallback {

        fun onSuccess(userInfo: UserInfo?)

        fun onCancel()
    }

    /**
     * Bridges SDK session events to LoginCallback: a logout counts as success with a null user, an
     * error counts as cancel, and onLogin does nothing, leaving success to the result callback in
     * login.
     */
    private class LoginCallbackAdapter constructor(private val callback: LoginCallback?) : AccountLogin.SessionListener {

        override fun onLogin() {

        }

        override fun onLogout() {
            RxBus.getInstance().send(LoginEvent())
            callback?.onSuccess(null)
        }

        override fun onError() {
            callback?.onCancel()
        }
    }

    /**
     * One stateless object shared by every logout call; a failed logout sends no event, so
     * listeners keep the previous state.
     */
    private object LogoutResultListener : AccountLogin.LogoutCallback {
        override fun onLogout(success: Boolean) {
            if (success) {
                RxBus.getInstance().send(LoginEvent())
            }
        }

    }
}

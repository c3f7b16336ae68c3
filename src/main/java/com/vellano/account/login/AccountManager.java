/*
 * Keeps the in-app login state as one shared UserInfo and forwards login, logout, profile and
 * page-opening requests to AccountLogin, LoginSession, AccountApi and the login activities. init
 * should run first: it loads LoginConfig, and tryLogin reads LoginConfig.visitorOnDefault, which
 * stays false until then. tryLogin picks one path: keep a session the server still accepts,
 * restore a saved login, or fall back to a device-based visitor login. A null session means logged
 * out, and a saved id that is not positive becomes a visitor session.
 */
package com.vellano.account.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.vellano.account.login.api.AccountApi;
import com.vellano.account.login.api.AccountLogin;
import com.vellano.account.login.api.AccountLogin.LogoutCallback;
import com.vellano.account.login.api.AccountLogin.ResultCallback;
import com.vellano.account.login.api.AccountLogin.SessionListener;
import com.vellano.account.login.api.LoginSession;
import com.vellano.account.login.config.LoginConfig;
import com.vellano.account.login.model.UserInfo;
import com.dalneno.executor.DeviceInfo;

public class AccountManager {
    /**
     * Created eagerly when the class loads, so every getInstance call returns this same object and
     * shares its session.
     */
    private static AccountManager sInstance = new AccountManager();

    /**
     * Computed once at class load from the external storage root, so both paths stay fixed for the
     * life of the process.
     */
    public static final String accountDir = Environment.getExternalStorageDirectory() + "/dalneno_account";
    public static final String headerDir = accountDir + "/header";

    public static int loginState;
    public static boolean debugMode = false;
    public static boolean visitorMode = false;
    public static boolean thirdPartEnabled = false;
    public static boolean registerEnabled = false;

    /**
     * Null means logged out for isLoggedIn; autoLoginIfSaved fills it with a visitor entry when
     * the saved user id is not positive.
     */
    private UserInfo session = null;
    private boolean initialized = false;
    private String progressDialogClassName = null;

    public static AccountManager getInstance() {
        return sInstance;
    }

    public UserInfo getSession() {
        return session;
    }

    public UserInfo getCurrentUserInfo() {
        return session;
    }

    public String getSessionId() {
        return LoginSession.getSessionId();
    }

    public void setSession(UserInfo user) {
        session = user;
    }

    /**
     * 初始化账号
     * 
     * @param context
     * @param isVisitorMode 访客模式
     */
    public void init(Context context, boolean isVisitorMode) {
        // Only the first call has effect, so a later call with a different isVisitorMode neither
        // changes visitorMode nor reloads the config.
        if (initialized) {
            return;
        }
        initialized = true;
        visitorMode = isVisitorMode;
        LoginConfig.initConfig(context);
    }

    /**
     * 检查是否登录，如果已登录并且sessionId有效，直接返回true；其它情况尝试自动登录一次
     */
    public synchronized boolean login(Context activity) {
        // Both login methods are synchronized on the singleton, so overlapping attempts run one
        // after another.
        return tryLogin(activity, null);
    }

    /**
     * 检查是否登录，如果已登录并且sessionId有效，直接返回true；其它情况尝试自动登录一次
     */
    public synchronized boolean tryLogin(Context activity, ResultCallback callback) {
        // Without a network the call returns false at once, leaving session untouched and never
        // invoking the callback.
        if (!DeviceInfo.isNetworkAvailable(activity)) {
            return false;
        }
        if (isLoggedIn()) {
            if (LoginSession.checkSession(activity)) {
                return true;
            } else {
                // 有会话信息，但是校验会话信息失败，重启登录
                return autoLoginIfSaved(activity, callback);
            }
        } else {
            // With no session, a saved login wins; visitor login is tried only when none is
            // restored and the config asks for visitors by default.
            if (autoLoginIfSaved(activity, callback)) {
                return true;
            } else if (LoginConfig.visitorOnDefault) {
                if (AccountLogin.isPhoneBound(activity)) {
                    // 绑定过手机号了，不再访客登录，需要弹出登录界面
                    session = null;
                    return false;
                } else {
                    return AccountLogin.loginByDevice(activity);
                }
            } else {
                return false;
            }
        }
    }

    /**
     * 打开登录页面
     */
    public void loginWithCallback(Context activity, ResultCallback callback) {
        openLoginPage(activity, callback, null);
    }

    /**
     * 打开登录页面
     * 
     * @param activity
     * @param callback 登录结果回调函数
     * @param sessionListener
     */
    public void openLoginPage(Context activity, ResultCallback callback,
            SessionListener sessionListener) {
        // The callback is stored in a static field, so each call replaces the previous one; a null
        // listener leaves the earlier listener in place.
        AccountLogin.accountCallback = callback;
        if (sessionListener != null) {
            AccountLogin.sessionListener = sessionListener;
        }
        Intent intent = new Intent();
        intent.setClass(activity, MainActivity.class);
        // NEW_TASK lets this start from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.startActivity(intent);
    }

    /**
     * 退出登录
     */
    public void logout(final Activity activity, final Handler handler,
            final LogoutCallback callback) {
        AccountLogin.logout(activity, handler, false, callback);
    }

    /**
     * 打开注册或绑定页面
     */
    public void openRegisterOrBind(Context activity) {
        Intent intent = new Intent();
        intent.setClass(activity, RegisterOrBindActivity.class);
        // Unlike the other page openers, no NEW_TASK flag is set, so this expects an Activity
        // context.
        intent.putExtra("type", 3);
        activity.startActivity(intent);
    }

    /**
     * 打开修改密码页面
     */
    public void openChangePassword(Context activity) {
        Intent intent = new Intent();
        intent.setClass(activity, ChangePasswordActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.startActivity(intent);
    }

    /**
     * Returns true whenever LoginSession.autoLogin succeeds. A positive saved id, such as 42,
     * refreshes the user info and reports onResult(0, 0); an id of 0 or -3 instead stores a
     * visitor UserInfo carrying that id and skips the callback.
     */
    private boolean autoLoginIfSaved(Context context, ResultCallback callback) {
        if (LoginSession.autoLogin(context)) {
            if (LoginSession.getUserId(context) > 0) {
                AccountApi.refreshUserInfo(context);
                if (callback != null) {
                    callback.onResult(0, 0);
                }
            } else {
                UserInfo visitor = new UserInfo();
                visitor.userId = LoginSession.getUserId(context);
                visitor.visitor = true;
                AccountManager.getInstance().setSession(visitor);
            }
            return true;
        }
        return false;
    }

    public boolean isLoggedIn() {
        return session != null;
    }

    public String uploadAvatar(final Context activity, final Handler handler, final Bitmap icon,
            final String format) {
        return AccountApi.uploadFaceIcon(activity, handler, icon, format);
    }

    public boolean syncUserProfile(Activity activity, Handler handler) {
        return AccountApi.syncUserProfile(activity, handler);
    }

    public boolean updateNickname(Activity activity, Handler handler, String nickName) {
        return AccountApi.updateNickname(activity, handler, nickName);
    }

    public boolean isVisitorUnbound(Context context) {
        // True for a visitor session, or when visitors are the default and the saved id is
        // negative: with no session and id -1 this is true, with id 0 false.
        return (session != null && session.visitor)
                || (LoginConfig.visitorOnDefault && LoginSession.getUserId(context) < 0);
    }

    public ProgressDialog createProgressDialog(Context activity) {
        // Any failure while loading the named class, including a class that is not a
        // ProgressDialog, is caught and falls through to a plain ProgressDialog; a null or empty
        // name skips the lookup.
        if (!TextUtils.isEmpty(progressDialogClassName)) {
            try {
                return (ProgressDialog) Class.forName(progressDialogClassName)
                        .getConstructor(Context.class).newInstance(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ProgressDialog(activity);
    }
}

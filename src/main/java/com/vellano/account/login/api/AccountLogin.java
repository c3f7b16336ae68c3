/*
 * Signs users in, registers them, binds phones and logs out by posting JSON requests to remote
 * endpoints. It keeps the returned session id, user id and auto-login token in LoginSession and
 * the current user in AccountManager. Each login path builds a body, adds common parameters, calls
 * LoginSession.postRequest and reads userid, SessionId and AutoLoginToken from the result message.
 * It then hands off to afterLogin, which opens the phone-binding screen or finishes and reports.
 * Requests run on the calling thread, while most dialog, toast and activity steps are posted to
 * the caller's Handler. The static callback fields are shared state, and the combined login
 * methods check AccountManager.isLoggedIn() between two attempts.
 */
package com.vellano.account.login.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.loginsdk.res.AppResourceIds;
import com.vellano.account.login.AccountManager;
import com.vellano.account.login.RegisterOrBindActivity;
import com.vellano.account.login.UserInfoActivity;
import com.vellano.account.login.model.UserInfo;
import com.vellano.account.login.config.ApiUrls;
import com.vellano.account.login.config.LoginConfig;
import com.vellano.account.login.stats.LoginStats;
import com.dalneno.e.http.ApiResponse;
import com.dalneno.executor.ApiClient;
import com.dalneno.executor.DeviceInfo;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountLogin {

    /**
     * Called by afterLogin with (0, 0), by handleFailure with (1, server result code) and by
     * showWrongCredentials with (1, 4001); only afterLogin clears it after firing.
     */
    public static ResultCallback accountCallback;
    /**
     * The only method called on it here is onLogout, on both branches of a third-party login that
     * returned userid 0.
     */
    public static SessionListener sessionListener;
    /**
     * One-shot: bindPhone reports 0 or 1 and then nulls it, so a later bind notifies only if a new
     * callback is set.
     */
    public static LoginResultCallback loginCallback;
    /**
     * When positive it is sent as "appidver" and replaces the 1 set by the pid check, because a
     * second JSONObject.put on the same key overwrites it.
     */
    public static int appIdVersion = 0;

    /**
     * Creates AccountManager.accountDir and any missing parent folders; the result of mkdirs is
     * ignored.
     */
    public static void createDataDir() {
        File dataPath = new File(AccountManager.accountDir);
        if (!dataPath.exists()) {
            dataPath.mkdirs();
        }
    }

    /**
     * Returns true only when the server accepts and the reply parses. A server failure shows its
     * content in a toast made directly on this thread and clears the AccountManager session. An
     * exception, such as a missing JSON key, is printed and gives false.
     */
    public static boolean loginByDevice(Context appContext) {
        try {
            if (!DeviceInfo.isNetworkAvailable(appContext)) {
                LoginSession.showToast(appContext, AppResourceIds.StringIds.loginsdk_net_err);
                return false;
            }
            LoginSession.ensureSession(appContext);
            HashMap<String, String> params = new HashMap<String, String>();
            // Visitor login posts an empty body, and the same empty string is given to the common
            // parameters.
            LoginSession.fillCommonParams(params, appContext, "");
            ApiResponse response = LoginSession.postRequest(
                    ApiUrls.visitorLoginUrl, params, "");
            if (!response.isSuccess()) {
                Toast.makeText(appContext, response.getContent(),
                        Toast.LENGTH_LONG).show();
                AccountManager.getInstance().setSession(null);
                return false;
            }
            String resultContent = response.getResultMessage();
            JSONObject jo = new JSONObject(resultContent);
            long userId = jo.getLong("userid");
            String sessionId = jo.getString("SessionId");
            String autoLoginToken = jo.getString("AutoLoginToken");
            LoginSession.setSessionId(sessionId);
            LoginSession.setUserId(appContext, userId);
            LoginSession.setAutoLoginToken(appContext, autoLoginToken);
            UserInfo userInfo = new UserInfo();
            userInfo.userId = userId;
            // Only a negative id sets the flag: userid -5 gives visitor true, while 0 or 12 leaves
            // it false.
            if (userInfo.userId < 0) {
                userInfo.visitor = true;// 游客
            }
            AccountManager.getInstance().setSession(userInfo);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Registers with a fixed country code of "86", stores the returned credentials and then binds
     * on the same thread with the same handler and dialog. With no network, or on an exception,
     * the dialog is not dismissed.
     */
    public static void registerByPhone(final Activity appContext,
            final Handler handler, final ProgressDialog dialog,
            String phoneNumber, String validateCode, String password) {
        try {
            if (!DeviceInfo.isNetworkAvailable(appContext)) {
                LoginSession.showToast(appContext, AppResourceIds.StringIds.loginsdk_net_err);
                return;
            }
            LoginSession.refreshSession(appContext);

            final JSONObject data = new JSONObject();
            data.put("phonecountrycode", "86");
            data.put("phonenumber", phoneNumber);
            data.put("validateCode", validateCode);
            data.put("password", password);
            final String body = data.toString();
            HashMap<String, String> params = new HashMap<String, String>();
            LoginSession.fillCommonParams(params, appContext, body);
            final ApiResponse response = LoginSession.postRequest(
                    ApiUrls.registerUrl, params, body);
            if (!response.isSuccess()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(dialog);
                        Toast.makeText(appContext, response.getContent(),
                                Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }

            String resultContent = response.getResultMessage();
            JSONObject result = new JSONObject(resultContent);
            long userId = result.getLong("userid");
            String sessionId = result.getString("SessionId");
            String autoLoginToken = result.getString("AutoLoginToken");
            LoginSession.setSessionId(sessionId);
            LoginSession.setUserId(appContext, userId);
            LoginSession.setAutoLoginToken(appContext, autoLoginToken);
            // Runs only after the new session id, user id and token are stored, so the bind
            // request follows the fresh registration.
            bindPhone(appContext, handler, dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a null handler the request is still sent, but nothing after it runs. That means no
     * user-info refresh, no bound flag and no loginCallback.
     */
    private static void bindPhone(final Context appContext, Handler handler,
            final ProgressDialog dialog) {
        if (!DeviceInfo.isNetworkAvailable(appContext)) {
            LoginSession.showToast(appContext, AppResourceIds.StringIds.loginsdk_net_err);
            return;
        }
        LoginSession.refreshSession(appContext);
        HashMap<String, String> params = new HashMap<String, String>();
        LoginSession.fillCommonParams(params, appContext, "");
        final ApiResponse response = LoginSession.postRequest(
                ApiUrls.visitorBindUrl, params, "");
        if (handler == null) {
            return;
        }
        // 0 means the bind succeeded and 1 means it failed; this value is what loginCallback
        // receives.
        int resultCode = 0;
        if (!response.isSuccess()) {
            resultCode = 1;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissDialog(dialog);
                    Toast.makeText(appContext, response.getContent(),
                            Toast.LENGTH_LONG).show();
                }
            });
        } else {
            AccountApi.refreshUserInfo(appContext);
            markPhoneBound(appContext);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissDialog(dialog);
                    Toast.makeText(appContext, "绑定成功",
                            Toast.LENGTH_LONG).show();
                    if(appContext instanceof Activity) {
                        ((Activity) appContext).finish();
                    }
                }
            });
        }
        // Runs on the calling thread, so the callback can fire before the posted toast and finish
        // have run.
        if (loginCallback != null) {
            loginCallback.onResult(resultCode);
            loginCallback = null;
        }
    }

    /**
     * The key includes ApiClient.pid, so each pid keeps its own flag. Writing Settings.System
     * values requires the platform's WRITE_SETTINGS permission.
     */
    public static void markPhoneBound(Context context) {
        Settings.System.putString(context.getContentResolver(),
                "app_bind_phone_" + ApiClient.pid, "yes");
    }

    /**
     * True only for the exact value "yes". The isEmpty check handles a null setting before equals
     * is called.
     */
    public static boolean isPhoneBound(Context context) {
        String value = Settings.System.getString(context.getContentResolver(),
                "app_bind_phone_" + ApiClient.pid);
        return !TextUtils.isEmpty(value) && value.equals("yes");
    }

    /**
     * Without network it only posts a toast and returns before the try, so no local state is
     * cleared. Otherwise the finally block always clears local state and posts the logout toast,
     * whatever the server replies or throws.
     */
    public static void logout(final Context context, Handler handler,
            boolean localOnly, LogoutCallback callback) {
        if (!DeviceInfo.isNetworkAvailable(context)) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context,
                                AppResourceIds.StringIds.loginsdk_net_err, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return;
        }

        try {
            // The cancel request and the callback happen only when this returns true and nothing
            // throws first.
            if (AccountApi.ensureSessionOrLogout(context, handler, false)) {
                JSONObject data = new JSONObject();
                data.put("username", "123");
                data.put("password", "123");
                String body = data.toString();
                HashMap<String, String> params = new HashMap<String, String>();
                LoginSession.fillCommonParams(params, context, body);
                ApiResponse response = LoginSession.postRequest(
                        ApiUrls.cancelUrl, params, body);
                if (!response.isSuccess()) {
                    // A failed cancel is only logged; the local session is still cleared in
                    // finally.
                    Log.e("logoutOnThread errrrr", response.getContent());
                }
                if (callback != null) {
                    callback.onLogout(response.isSuccess());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // localOnly drops just the session id and the in-memory user, keeping the stored user
            // id and auto-login token; otherwise clearSession wipes all of them.
            if (localOnly) {
                LoginSession.setSessionId(null);
                AccountManager.getInstance().setSession(null);
            } else {
                clearSession(context);
            }
            AccountManager.loginState = 0;
            // Undoes the debugMode flag that loginWithAccount sets before opening the user-info
            // screen.
            AccountManager.debugMode = false;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context.getApplicationContext(),
                                AppResourceIds.StringIds.account_logout, Toast.LENGTH_SHORT).show();
                        if(context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * Refreshes user info on the calling thread, then reads the session. If it is null, the stored
     * values are cleared and nothing is posted, so the dialog stays up and accountCallback is not
     * fired. On the phone-binding branch the callback and stats report are skipped as well.
     */
    public static void afterLogin(final Activity activity, Handler handler,
            final ProgressDialog dialog) {
        AccountApi.refreshUserInfo(activity);
        UserInfo userInfo = AccountManager.getInstance().getSession();
        if (userInfo == null) {
            clearSession(activity);
            return;
        }
        // 未绑定手机号
        if (LoginConfig.loginEnabled
                && TextUtils.isEmpty(userInfo.phoneNumber)) {
            // 打开绑定手机号界面
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // getCurrentFocus() can return null; the resulting exception is caught so
                    // navigation still goes ahead.
                    try {
                        ((InputMethodManager) activity
                                .getSystemService(Activity.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(
                                        activity.getCurrentFocus()
                                                .getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent();
                    intent.setClass(activity, RegisterOrBindActivity.class);
                    // Type 5 here, while openRegisterOrBind sends type 1 together with a
                    // RegisterToken.
                    intent.putExtra("type", 5);
                    activity.startActivity(intent);
                    dismissDialog(dialog);
                    activity.finish();
                }
            });
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ((InputMethodManager) activity
                            .getSystemService(Activity.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(activity.getCurrentFocus()
                                    .getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dismissDialog(dialog);
                activity.finish();
                if (accountCallback != null) {
                    accountCallback.onResult(0, 0);
                    // Cleared after firing so a later login only notifies a newly registered
                    // callback.
                    clearAccountCallback();
                }
                LoginStats.report(activity.getApplicationContext(), 0, 0);
            }
        });
    }

    /**
     * Everything, including clearSession, runs later on the handler's thread, and accountCallback
     * is not cleared afterwards.
     */
    public static void handleFailure(final Context context, Handler handler,
            final ProgressDialog dialog, final ApiResponse response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissDialog(dialog);
                Toast.makeText(context, response.getContent(),
                        Toast.LENGTH_LONG).show();
                clearSession(context);
                if (accountCallback != null) {
                    accountCallback.onResult(1, response.getResultCode());
                }
                LoginStats.report(context.getApplicationContext(), 1, 0);
            }
        });
    }

    /**
     * The fixed code 4001 is sent both to accountCallback and to LoginStats.
     */
    private static void showWrongCredentials(final Activity activity,
            Handler handler, final ProgressDialog dialog) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissDialog(dialog);
                Toast.makeText(activity, "账号或密码错误", Toast.LENGTH_LONG)
                        .show();
                clearSession(activity);
                if (accountCallback != null) {
                    accountCallback.onResult(1, 4001);
                }
                LoginStats.report(activity.getApplicationContext(), 1, 4001);
            }
        });
    }

    /**
     * Does nothing for null; catches Throwable so a dismiss after the window is gone does not
     * propagate.
     */
    private static void dismissDialog(ProgressDialog dialog) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static void clearAccountCallback() {
        accountCallback = null;
    }

    /**
     * Uses -1 for both stored ids and null for the session id and token, the same values the login
     * paths overwrite on success.
     */
    public static void clearSession(Context context) {
        LoginSession.setSessionId(null);
        LoginSession.setUserId(context, -1);
        LoginSession.setUser91Id(context, -1);
        LoginSession.setAutoLoginToken(context, null);
        AccountManager.getInstance().setSession(null);
    }

    /**
     * Same as the full overload with token null and showToast true.
     */
    public static void loginWithAccount(final Activity activity,
            Handler handler, final ProgressDialog dialog,
            JSONObject thirdPartInfo, int accountType) throws JSONException {
        loginWithAccount(activity, handler, dialog, thirdPartInfo, accountType,
                null);
    }

    /**
     * Same as the full overload with showToast true.
     */
    public static void loginWithAccount(final Activity activity,
            Handler handler, final ProgressDialog dialog,
            JSONObject thirdPartInfo, int accountType, String token)
            throws JSONException {
        loginWithAccount(activity, handler, dialog, thirdPartInfo, accountType,
                token, true);
    }

    /**
     * Without network it returns with no UI. It starts by clearing the old session. When showToast
     * is false, a failure posts nothing and leaves the activity open, so the combined methods can
     * try another login.
     */
    public static void loginWithAccount(final Activity activity,
            Handler handler, final ProgressDialog dialog,
            JSONObject thirdPartInfo, int accountType, String token,
            boolean showToast) throws JSONException {
        if (!DeviceInfo.isNetworkAvailable(activity)) {
            return;
        }

        clearSession(activity);//开始登录时清掉旧session
        LoginSession.ensureSession(activity);
        final JSONObject data = new JSONObject();
        data.put("accounttype", accountType);
        data.put("accountinfo", thirdPartInfo);
        // One specific pid combined with account type 2 gets appidver 1; a positive appIdVersion
        // below replaces it.
        if (accountType == 2 && ApiClient.getPid(activity) == 20000073) {
            data.put("appidver", 1);
        }

        if (appIdVersion > 0) {
            data.put("appidver", appIdVersion);
        }
        final String body = data.toString();
        HashMap<String, String> params = new HashMap<String, String>();
        LoginSession.fillCommonParams(params, activity, body);
        ApiResponse response = LoginSession.postRequest(
                ApiUrls.thirdPartLoginUrl, params, body);
        if (!response.isSuccess()) {
            if (showToast) {
                if (!TextUtils.isEmpty(token)) {
                    // Cookies are touched only on a visible failure with a non-empty token.
                    setCookies(activity, token);
                }
                handleFailure(activity.getApplicationContext(), handler,
                        dialog, response);
                // Runs on the calling thread, possibly before the posted failure runnable is
                // handled.
                activity.finish();
            }
            return;
        }

        // Cleared before parsing, so it stays false even if reading the result throws.
        LoginSession.setLoginByPhone(activity, false);
        String resultContent = response.getResultMessage();
        JSONObject result = new JSONObject(resultContent);
        long userId = result.getLong("userid");
        String sessionId = result.getString("SessionId");
        String autoLoginToken = result.getString("AutoLoginToken");
        // All five keys must be present even for known users; a missing one throws JSONException
        // to the caller before any session value is stored.
        String registerToken = result.getString("RegisterToken");
        int isEditInfo = result.getInt("IsEditInfo");// 时候修改用户信息,1时需要，0不需要
        if (userId == 0) {
            //未注册过的第三方账号
            if (LoginConfig.loginEnabled) {
                if (sessionListener != null) {
                    sessionListener.onLogout();
                }
                openRegisterOrBind(activity, handler, dialog, registerToken);
                return;
            }
            if (!loginWithRegisterToken(activity, handler, registerToken, true)) {
                return;
            }
            if (sessionListener != null) {
                sessionListener.onLogout();
            }
            // Account type 10 never goes to the edit-info screen; e.g. IsEditInfo 1 with type 2
            // opens it, while type 10 goes through afterLogin.
            if (isEditInfo == 1 && accountType != 10) {
                AccountManager.debugMode = true;
                openUserInfo(activity, handler, dialog);
            } else {
                afterLogin(activity, handler, dialog);
            }
        } else {
            // A known account stores the returned values here; the register-token path stores its
            // own values instead.
            LoginSession.setSessionId(sessionId);
            LoginSession.setUserId(activity, userId);
            LoginSession.setAutoLoginToken(activity, autoLoginToken);
            afterLogin(activity, handler, dialog);
        }
    }

    /**
     * 打开绑定/注册页
     */
    private static void openRegisterOrBind(final Activity activity,
            Handler handler, final ProgressDialog dialog,
            final String registerToken) {
        // Posted so that the dialog dismissal, the new screen and finish all run on the handler's
        // thread in that order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissDialog(dialog);
                Intent intent = new Intent();
                intent.setClass(activity, RegisterOrBindActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("RegisterToken", registerToken);
                activity.startActivity(intent);
                activity.finish();
            }
        });
    }

    /**
     * Opens UserInfoActivity without extras; accountCallback is not fired on this path.
     */
    private static void openUserInfo(final Activity activity, Handler handler,
            final ProgressDialog dialog) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissDialog(dialog);
                Intent intent = new Intent();
                intent.setClass(activity, UserInfoActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        });
    }

    /**
     * Redeems a register token with empty phone fields. It returns true after storing the new
     * session values. A server failure posts a toast and finishes the activity. With no network or
     * an exception it returns false, and only the missing network shows a message.
     */
    private static boolean loginWithRegisterToken(final Activity activity,
            Handler handler, String registerToken, boolean retryOnFail) {
        try {
            if (!DeviceInfo.isNetworkAvailable(activity)) {
                LoginSession.showToast(activity, AppResourceIds.StringIds.loginsdk_net_err);
                return false;
            }
            LoginSession.ensureSession(activity);
            JSONObject data = new JSONObject();
            data.put("registertoken", registerToken);
            data.put("phonecountrycode", "");
            data.put("phonenumber", "");
            data.put("validatecode", "");
            String body = data.toString();
            HashMap<String, String> params = new HashMap<String, String>();
            LoginSession.fillCommonParams(params, activity, body);
            final ApiResponse response = LoginSession.postRequest(
                    ApiUrls.thirdPartRegisterUrl, params, body);

            // Result code 1 is checked before isSuccess. A first 1 clears the session id and
            // retries once with retryOnFail false, and a second 1 falls through to the normal
            // success check.
            if (response.getResultCode() == 1
                    && retryOnFail) {
                // 清掉session，重新发起一次请求
                LoginSession.setSessionId(null);
                return loginWithRegisterToken(activity, handler, registerToken,
                        false);
            }

            if (!response.isSuccess()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, response.getContent(),
                                Toast.LENGTH_LONG).show();
                        activity.finish();
                    }
                });
                return false;
            }

            String resultContent = response.getResultMessage();
            JSONObject result = new JSONObject(resultContent);
            long userId = result.getLong("userid");
            String sessionId = result.getString("SessionId");
            String autoLoginToken = result.getString("AutoLoginToken");
            LoginSession.setSessionId(sessionId);
            LoginSession.setUserId(activity, userId);
            LoginSession.setAutoLoginToken(activity, autoLoginToken);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Enables cookies, removes session cookies and stores an empty cookie string with the token as
     * the URL argument, then syncs. Any exception is printed and ignored.
     */
    public static void setCookies(Context context, String token) {
        try {
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.removeSessionCookie();
            String cookie = "";
            cookieManager.setCookie(token, cookie);
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the full overload with showToast true.
     */
    public static void loginWithUsername(final Activity activity,
            String phoneNumber, String password,
            final Handler handler, final ProgressDialog dialog) {
        loginWithUsername(activity, phoneNumber, password, handler, dialog,
                true);
    }

    /**
     * Uses the application context for stored values and the activity for afterLogin. Without
     * network it returns silently. Because clearSession runs first, a failed attempt leaves
     * isLoggedIn() false for the combined methods.
     */
    public static void loginWithUsername(final Activity activity,
            String phoneNumber, String password,
            final Handler handler, final ProgressDialog dialog, boolean showToast) {
        try {
            final Context appContext = activity.getApplicationContext();
            if (!DeviceInfo.isNetworkAvailable(appContext)) {
                return;
            }

            clearSession(appContext);//开始登录时清掉旧session
            LoginSession.ensureSession(appContext);
            JSONObject data = new JSONObject();
            data.put("username", phoneNumber);
            data.put("password", password);
            final String body = data.toString();
            HashMap<String, String> params = new HashMap<String, String>();
            LoginSession.fillCommonParams(params, appContext, body);
            ApiResponse response = LoginSession.postRequest(ApiUrls.loginUrl,
                    params, body);
            if (!response.isSuccess()) {
                if (showToast) {
                    handleFailure(appContext, handler, dialog, response);
                }
            } else {
                String resultContent = response.getResultMessage();
                JSONObject result = new JSONObject(resultContent);
                long userId = result.getLong("userid");
                String sessionId = result.getString("SessionId");
                String autoLoginToken = result.getString("AutoLoginToken");
                LoginSession.setSessionId(sessionId);
                LoginSession.setUserId(appContext, userId);
                LoginSession.setAutoLoginToken(appContext, autoLoginToken);
                // afterLogin only queues its UI work, so the phone number, password and
                // login-by-phone flag below are stored right after it returns.
                afterLogin(activity, handler, dialog);
                LoginSession.setPhoneNumber(appContext, phoneNumber);
                LoginSession.setPhoneNumberPassword(appContext, password);
                LoginSession.setLoginByPhone(appContext, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries a username login first, then an account-type-1 login with user91name and pass91word,
     * both without failure toasts. Only when both fail does it show the wrong-credentials message.
     * Each attempt clears the session first, so the check reflects the latest attempt.
     */
    public static void loginWithUsernameOrAccount(final Activity activity, Handler handler, final ProgressDialog dialog,
            final String username, String password) {

        try {
            if (!DeviceInfo.isNetworkAvailable(activity)) {
                return;
            }

            loginWithUsername(activity, username, password, handler, dialog, false);
            if (!AccountManager.getInstance().isLoggedIn()) {
                JSONObject data = new JSONObject();
                data.put("user91name", username);
                data.put("pass91word", password);
                loginWithAccount(activity, handler, dialog, data, 1, null, false);

                // The phone number and password are stored only if the account login succeeded.
                if (AccountManager.getInstance().isLoggedIn()) {
                    LoginSession.setPhoneNumber(activity, username);
                    LoginSession.setPhoneNumberPassword(activity, password);
                } else {
                    showWrongCredentials(activity, handler, dialog);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as loginWithUsernameOrAccount but in reverse order: account type 1 first, then the
     * username login. Wrong credentials are shown only after both fail.
     */
    public static void loginWithAccountOrUsername(final Activity activity, Handler handler, final ProgressDialog dialog,
            final String phoneNumber, String password) {
        try {
            if (!DeviceInfo.isNetworkAvailable(activity)) {
                return;
            }

            JSONObject data = new JSONObject();
            data.put("user91name", phoneNumber);
            data.put("pass91word", password);
            loginWithAccount(activity, handler, dialog, data, 1, null, false);
            if (AccountManager.getInstance().isLoggedIn()) {
                LoginSession.setPhoneNumber(activity, phoneNumber);
                LoginSession.setPhoneNumberPassword(activity, password);
            } else {
                loginWithUsername(activity, phoneNumber, password, handler, dialog, false);

                if (!AccountManager.getInstance().isLoggedIn()) {
                    showWrongCredentials(activity, handler, dialog);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The default methods forward onLoginSuccess to onLogin and onLoginFailure to onError, and
     * onLoginStart does nothing, so implementers need only the three abstract methods.
     */
    public interface SessionListener {
        void onLogin();

        void onLogout();

        void onError();

        default void onLoginStart() {
        }

        default void onLoginSuccess() {
            onLogin();
        }

        default void onLoginFailure() {
            onError();
        }
    }

    /**
     * loginCode is 0 for success and 1 for failure. resultCode is 0 on success, the server's code
     * from handleFailure, or 4001 for wrong credentials.
     */
    public interface ResultCallback {
        void onResult(int loginCode, int resultCode);
    }

    /**
     * Receives 0 after a successful phone bind and 1 after a failed one.
     */
    public interface LoginResultCallback {
        void onResult(int resultCode);
    }

    /**
     * result is whether the cancel request succeeded. It is not called when there is no network,
     * when ensureSessionOrLogout returns false, or when an exception occurs first.
     */
    public interface LogoutCallback {
        void onLogout(boolean result);
    }
}

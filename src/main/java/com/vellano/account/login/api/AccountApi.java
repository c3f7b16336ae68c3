/*
 * Wraps the account web API used by the login screens. Each public method builds a JSON body,
 * fills the shared request parameters through LoginSession.fillCommonParams using that same body,
 * and sends it with LoginSession.postRequest or HttpHelper.request. On success it writes the
 * result into the UserInfo session held by AccountManager or into LoginSession. Network calls run
 * on the calling thread (changePassword hands its work to TaskExecutor), and toasts, navigation
 * and Activity finishing are posted through the supplied Handler. Most methods catch and print
 * exceptions, then return false, an empty string or null; requestSmsCode and registerByPhone throw
 * JSONException to the caller.
 */
package com.vellano.account.login.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.loginsdk.res.AppResourceIds.StringIds;
import com.vellano.account.login.AccountManager;
import com.vellano.account.login.UserInfoActivity;
import com.vellano.account.login.model.UserInfo;
import com.vellano.account.login.config.ApiUrls;
import com.dalneno.e.http.ApiResponse;
import com.dalneno.e.http.HttpHelper;
import com.dalneno.executor.DeviceInfo;
import com.dalneno.executor.TaskExecutor;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API接口
 */
public class AccountApi {

    /**
     * 检查会话是否过期<br>
     * 如果过期则自动登录<br>
     * 如果登录失败则提示用户重新登录并关闭当前页面, 如果不需要提示，调用{@link #ensureSessionOrLogout}
     */
    public static boolean ensureSession(final Context context, final Handler handler) {
    	// Always passes true, so a failed check posts a toast, starts a fresh login and finishes
    	// the context when it is an Activity.
    	return ensureSessionOrLogout(context, handler, true);
    }

    // 是否需要注销用户
    public static boolean ensureSessionOrLogout(final Context context, final Handler handler,
            boolean isNeedLogout) {
        // The application context is used by the posted Runnables, which may run after the
        // caller's Activity has gone away.
        final Context appContext = context.getApplicationContext();
        // A missing network returns false at once with a toast, whatever isNeedLogout is; no login
        // is attempted.
        if (!DeviceInfo.isNetworkAvailable(appContext)) {
            // 网络异常
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, StringIds.loginsdk_net_err, Toast.LENGTH_SHORT)
                            .show();
                }
            });
            return false;
        }

        // Captured before the login attempt so the posted Runnable can tell a user who never
        // logged in from one whose session could not be renewed.
        final boolean loggedIn = AccountManager.getInstance().isLoggedIn();

        // 如果登录成功
        if (loggedIn) {
            // Login is retried only for a user already marked logged in; true is returned only
            // when that call succeeds, otherwise control falls through to the failure handling.
            if (AccountManager.getInstance().login(appContext)) {
                return true;
            }
        }

        // 如果不需要注销用户
        if (!isNeedLogout) {
            // With isNeedLogout false the caller just gets false, with no toast, no new login and
            // no finish.
            return false;
        }

        // 登录失败
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!loggedIn) {
                    // 未登录
                    Toast.makeText(appContext, "", Toast.LENGTH_SHORT).show();
                } else {
                    // 如果之前已登录，则提示用户SESSION过期
                    Toast.makeText(appContext, StringIds.account_session_timeout,
                            Toast.LENGTH_SHORT).show();
                }
                // 重新登录
                AccountManager.getInstance().loginWithCallback(appContext, null);

                // Only an Activity can be finished, so callers holding another kind of Context
                // stay open.
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
        return false;
    }

    /**
     * 更新用户信息
     */
    public static void refreshUserInfo(Context context) {
        // Fetches the current user's profile and replaces the AccountManager session with it. It
        // returns silently on no network, a failed response, empty data or any exception, leaving
        // the old session in place.
        try {
            // 网络异常
            if (!DeviceInfo.isNetworkAvailable(context)) {
                return;
            }

            String url = ApiUrls.getCurrentUserInfoUrl;
            HashMap<String, String> params = new HashMap<String, String>();
            // The same body string, here empty, is given to fillCommonParams and postRequest so
            // the parameters and the body match.
            final String jsonData = "";
            LoginSession.fillCommonParams(params, context, jsonData);

            final ApiResponse response = LoginSession.postRequest(url, params, jsonData);
            if (response.isSuccess()) {
                String data = response.getResultMessage();
                if (TextUtils.isEmpty(data)) {
                    return;
                }
                // Malformed data throws here, is caught below, and no session is set.
                JSONObject jsonObject = new JSONObject(data);

                // A fresh UserInfo is filled rather than the current one updated. String fields
                // default to "" when absent, int fields become -1 through getJsonInt, and only
                // nickname is URL-decoded.
                UserInfo userInfo = new UserInfo();
                userInfo.userId = getJsonInt("userid", jsonObject);
                userInfo.platformUserId = getJsonInt("", jsonObject);
                userInfo.nickname = getDecodedJsonString("nickname", jsonObject);
                userInfo.username = getJsonString("username", jsonObject);
                userInfo.faceIcon = getJsonString("faceicon", jsonObject);
                userInfo.smallFaceIcon = getJsonString("smallfaceicon", jsonObject);
                userInfo.middleFaceIcon = getJsonString("middlefaceicon", jsonObject);
                userInfo.originalFaceIcon = getJsonString("originalfaceicon", jsonObject);
                userInfo.signature = getJsonString("signature", jsonObject);
                userInfo.mail = getJsonString("mail", jsonObject);
                userInfo.birthday = getJsonString("birthday", jsonObject);
                userInfo.province = getJsonString("province", jsonObject);
                userInfo.city = getJsonString("city", jsonObject);
                userInfo.phoneCountryCode = getJsonString("phonecountrycode", jsonObject);
                userInfo.phoneNumber = getJsonString("phonenumber", jsonObject);
                userInfo.qq = getJsonString("qq", jsonObject);
                userInfo.website = getJsonString("website", jsonObject);
                userInfo.accountType = getJsonInt("", jsonObject);

                // 设置用户数据
                AccountManager.getInstance().setSession(userInfo);

                // The platform user id is saved through LoginSession only after the new session is
                // in place.
                LoginSession.setPlatformUserId(context, userInfo.platformUserId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传头像到服务器
     */
    public static String uploadFaceIcon(Context context, Handler handler, Bitmap bitmap, String format) {
        // Returns the new faceicon value from the server. It returns "" when there is no network,
        // no logged-in user, a failed response or an exception.
        try {
            // 网络异常
            if (!DeviceInfo.isNetworkAvailable(context)) {
                return "";
            }

            final boolean loggedIn = AccountManager.getInstance().isLoggedIn();

            // 未登录
            if (!loggedIn) {
            	return "";
            }

            String url = ApiUrls.uploadUserHeadImgUrl;

            // The bitmap is compressed with 123289600 and the caller's format. The bytes are then
            // Base64-encoded with DEFAULT flags, which inserts line breaks into the text.
            byte[] imageData = LoginSession.compressBitmap(bitmap, 123289600, format);
            String base64ImageData = Base64.encodeToString(imageData, Base64.DEFAULT);
            JSONObject json = new JSONObject();
            json.put("PhotoData", base64ImageData);

            final String jsonData = json.toString();
            HashMap<String, String> params = new HashMap<String, String>();
            LoginSession.fillCommonParams(params, context, jsonData);

            // This request goes through HttpHelper directly with encrypt type 1 instead of
            // LoginSession.postRequest.
            final ApiResponse response = HttpHelper.request(new HttpHelper.RequestParams.HttpRequestBuilder()
                    .setUrl(url).setParams(params).setBody(jsonData)
                    .setEncryptType(1).build());

            if (response.isSuccess()) {
                String resultMsg = response.getResultMessage();

                JSONObject result = new JSONObject(resultMsg);
                // get throws for a missing key, and the cast throws for a non-string value; both
                // are caught and give "".
                String faceIcon = (String) result.get("faceicon");
                // 设置用户数据
                AccountManager.getInstance().getSession().faceIcon = faceIcon;
                AccountManager.getInstance().getSession().avatarBitmap = null;
                return faceIcon;
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * optString gives "" for a missing key and converts non-string values to their text, so a
     * number 5 becomes "5".
     */
    private static String getJsonString(String name, JSONObject jsonObject) {
        return jsonObject.optString(name);
    }

    /**
     * Decodes the value as UTF-8 URL encoding, so "a%20b" and "a+b" both become "a b". If decoding
     * throws, as with "100%", which has no hex digits after the percent sign, the raw value is
     * returned.
     */
    private static String getDecodedJsonString(String name, JSONObject jsonObject) {
        String value;
        try {
            value = URLDecoder.decode(getJsonString(name, jsonObject), "UTF-8");
        } catch (Exception e) {
            value = getJsonString(name, jsonObject);
        }
        return value;
    }

    /**
     * Returns the value only when org.json parsed it as an Integer. A missing key makes get throw,
     * and a quoted "5" or a number too large for int fails the cast; each of these yields -1.
     */
    private static int getJsonInt(String name, JSONObject jsonObject) {
        try {
            if (jsonObject.get(name) != null) {
                return (Integer)jsonObject.get(name);
            }
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Sends only the nickname to the update endpoint. The local session nickname changes only
     * after the server reports success, and a failure shows the server's content in a long toast.
     */
    public static boolean updateNickname(final Activity activity, final Handler handler,
            final String nickname) {
        try {
            // 检查会话是否过期
            if (!ensureSession(activity, handler)) {
                return false;
            }

            String url = ApiUrls.updateUserInfoUrl;
            JSONObject json = new JSONObject();
            json.put("nickname", nickname);

            final String jsonData = json.toString();
            HashMap<String, String> params = new HashMap<String, String>();
            LoginSession.fillCommonParams(params, activity, jsonData);

            final ApiResponse response = LoginSession.postRequest(url, params, jsonData);
            if (!response.isSuccess()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, response.getContent(), Toast.LENGTH_LONG).show();
                    }
                });

                return false;
            }

            // 设置用户数据
            AccountManager.getInstance().getSession().nickname = nickname;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Pushes the current session's profile fields to the server and returns whether it succeeded,
     * without changing the session.
     */
    public static boolean syncUserProfile(final Activity activity, final Handler handler) {
        try {
            // 检查会话是否过期
            if (!ensureSession(activity, handler)) {
                return false;
            }

            final UserInfo userInfo = AccountManager.getInstance().getSession();
            String url = ApiUrls.updateUserInfoUrl;
            JSONObject json = new JSONObject();
            json.put("faceicon", userInfo.faceIcon);
            // org.json's put removes the key for a null value, so a null faceicon, birthday,
            // province, city, qq or website is left out of the body. signature is replaced by ""
            // so it is always sent.
            json.put("signature", userInfo.signature == null ? "" : userInfo.signature);
            json.put("birthday", userInfo.birthday);
            json.put("", userInfo.accountType);
            json.put("province", userInfo.province);
            json.put("city", userInfo.city);
            json.put("qq", userInfo.qq);
            json.put("website", userInfo.website);

            final String jsonData = json.toString();
            HashMap<String, String> params = new HashMap<String, String>();
            LoginSession.fillCommonParams(params, activity, jsonData);

            final ApiResponse response = LoginSession.postRequest(url, params, jsonData);
            if (!response.isSuccess()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 提示错误
                        Toast.makeText(activity, response.getContent(), Toast.LENGTH_LONG).show();
                    }
                });
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns at once; the session check, the request and the result toast all run as a
     * TaskExecutor task.
     */
    public static void changePassword(final Activity activity, final Handler handler,
            final String oldPassword, final String newPassword) {
        TaskExecutor.executeConcurrently(new Runnable() {
            @Override
            public void run() {
                try {
                    // 检查会话是否过期
                    if (!ensureSession(activity, handler)) {
                        return;
                    }

                    // The application context is used for the request parameters and the toasts,
                    // while the Activity is kept only to finish it.
                    final Context applicationContext = activity.getApplicationContext();

                    String url = ApiUrls.changePasswordUrl;
                    JSONObject json = new JSONObject();
                    json.put("newpassword", newPassword);
                    json.put("oldpassword", oldPassword);

                    final String jsonData = json.toString();
                    HashMap<String, String> params = new HashMap<String, String>();
                    LoginSession.fillCommonParams(params, applicationContext, jsonData);

                    final ApiResponse response = LoginSession.postRequest(url, params, jsonData);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!response.isSuccess()) {
                                Toast.makeText(applicationContext, response.getContent(),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(applicationContext, "修改密码成功",
                                        Toast.LENGTH_LONG).show();
                                // On success the new password is stored through LoginSession
                                // before the Activity closes.
                                LoginSession.setPhoneNumberPassword(applicationContext, newPassword);
                                activity.finish();

                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns null on success or on an exception, and the server's content when the response
     * fails. Unlike the other update methods, it makes no session check first.
     */
    public static String updateAvatarAndNickname(Activity activity, Handler handler, ProgressDialog mPd,
            String avatarUrl, String nickname, int sex) {
        String ret = null;
        try {
            Context applicationContext = activity.getApplicationContext();

            String url = ApiUrls.updateUserInfoUrl;
            JSONObject json = new JSONObject();
            // Empty avatarUrl or nickname values are left out of the body so the server keeps its
            // current values; sex is always sent.
            if(!TextUtils.isEmpty(avatarUrl)){
            	json.put("faceicon", avatarUrl);
            }
            if(!TextUtils.isEmpty(nickname)){
            	json.put("nickname", nickname);
            }
            json.put("", sex);

            final String jsonData = json.toString();
            HashMap<String, String> params = new HashMap<String, String>();
            LoginSession.fillCommonParams(params, applicationContext, jsonData);

            final ApiResponse response = LoginSession.postRequest(url, params, jsonData);

            if (!response.isSuccess()) {
            	ret = response.getContent();
            } else {
                // A successful update continues into AccountLogin.afterLogin with the caller's
                // progress dialog.
                AccountLogin.afterLogin(activity, handler, mPd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Uploads a new avatar without network or login checks. It returns the server's faceicon or ""
     * on any failure, and, unlike uploadFaceIcon, does not store that value in the session.
     */
    public static String uploadAvatar(Context context, Bitmap bitmap, long userId) {
        try {
            // Compression uses 3698688 and an empty format string, where uploadFaceIcon uses
            // 123289600 and the caller's format.
            byte[] imageData = LoginSession.compressBitmap(bitmap, 3698688, "");
            String base64ImageData = Base64.encodeToString(imageData, Base64.DEFAULT);
            JSONObject json = new JSONObject();
            json.put("PhotoData", base64ImageData);

            String url = ApiUrls.uploadUserHeadImgUrl;

            final String jsonData = json.toString();
            HashMap<String, String> params = new HashMap<String, String>();
            LoginSession.fillCommonParams(params, context, jsonData);

            final ApiResponse response = HttpHelper.request(new HttpHelper.RequestParams.HttpRequestBuilder()
                    .setUrl(url).setParams(params).setBody(jsonData)
                    .setEncryptType(1).build());
            if (response.isSuccess()) {
                String resultMsg = response.getResultMessage();
                JSONObject result = new JSONObject(resultMsg);

                AccountManager.getInstance().getSession().avatarBitmap = null;
                return (String)result.get("faceicon");
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Refreshes the LoginSession session, then posts the reset request. The outcome is reported on
     * the Handler's thread: on success it shows a toast, starts a new login and finishes the
     * Activity.
     */
    public static void resetPassword(final Activity activity, final Handler handler,
            String phone, String newPassword, String code) {
        try {
            final Context context = activity.getApplicationContext();
            LoginSession.refreshSession(context);

            String url = ApiUrls.resetPasswordUrl;
            JSONObject json = new JSONObject();
            json.put("phonecountrycode", "86");
            json.put("phonenumber", phone);
            json.put("validateCode", code);
            json.put("newpassword", newPassword);

            final String jsonData = json.toString();
            HashMap<String, String> params = new HashMap<String, String>();
            LoginSession.fillCommonParams(params, context, jsonData);

            final ApiResponse response = LoginSession.postRequest(url, params, jsonData);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!response.isSuccess()) {
                        Toast.makeText(context, response.getContent(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, StringIds.account_reset_pwd_success,
                                Toast.LENGTH_LONG).show();
                        AccountManager.getInstance().loginWithCallback(context, null);
                        activity.finish();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers or logs in by phone and code. The session listener hears onLoginStart first, then
     * onLoginSuccess or onLoginFailure on the Handler's thread, and also hears onLoginStart again
     * for a retry.
     */
    public static void loginByPhone(final Activity activity, final Handler handler,
            final String phoneNumber, final String password, final String validateCode, boolean withoutSession) {
        try {
        	if(AccountLogin.sessionListener != null){
    			AccountLogin.sessionListener.onLoginStart();
    		}
            final Context context = activity.getApplicationContext();
            // LoginSession.ensureSession is a different method from this class's ensureSession and
            // has no Handler or Activity side effects here.
            LoginSession.ensureSession(context);

            String url = ApiUrls.registerUrl;
            JSONObject json = new JSONObject();
            json.put("phonecountrycode", "86");
            json.put("phonenumber", phoneNumber);
            json.put("validatecode", validateCode);
            json.put("password", password);

            final String jsonData = json.toString();
            HashMap<String, String> params = new HashMap<String, String>();
            LoginSession.fillCommonParams(params, context, jsonData);

            final ApiResponse response = LoginSession.postRequest(url, params, jsonData);

            // Copied to a final local so the posted Runnable can read it.
            final boolean allowRetry = withoutSession;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Result code 1 with retries allowed clears the session id and reruns this
                        // method once in the background with withoutSession false. For example, a
                        // first call passing true that gets code 1 makes a second call passing
                        // false; if that call gets code 1 again, it goes to the failure branch.
                        if(response.getResultCode() == 1 && allowRetry){
                            //会话已过期，重新申请SessionID
                            LoginSession.setSessionId(null);
                            TaskExecutor.executeConcurrently(new Runnable() {
                                @Override
                                public void run() {
                                    AccountApi.loginByPhone(activity, handler, phoneNumber, password, validateCode, false);
                                }
                            });
                        }else if (!response.isSuccess()) {
                            Toast.makeText(context, response.getContent(), Toast.LENGTH_LONG).show();
                            if(AccountLogin.sessionListener != null){
                    			AccountLogin.sessionListener.onLoginFailure();
                    		}
                        } else {
                        	// onLoginSuccess fires before the result is parsed. If parsing then
                        	// throws, the exception is only printed, nothing is stored and the
                        	// Activity stays open.
                        	if(AccountLogin.sessionListener != null){
                    			AccountLogin.sessionListener.onLoginSuccess();
                    		}

                            String resultMsg = response.getResultMessage();
                            JSONObject result = new JSONObject(resultMsg);
                            long userId = result.getLong("userid");
                            String newSessionId = result.getString("SessionId");
                            String newAutoLoginToken = result.getString("AutoLoginToken");

                            // The session id, user id and auto-login token are stored in this
                            // order before the next screen opens; registerByPhone stores the same
                            // three values.
                            LoginSession.setSessionId(newSessionId);
                            LoginSession.setUserId(context, userId);
                            LoginSession.setAutoLoginToken(context, newAutoLoginToken);


                            AccountManager.debugMode = true;

                            // After login the user is sent to UserInfoActivity with
                            // isShowChangeUserHeader set to true, and this Activity is finished.
                            final Intent intent = new Intent();
                            intent.setClass(context, UserInfoActivity.class);
                            intent.putExtra("isShowChangeUserHeader", true);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds a new phone number to the logged-in account. On success the session's phoneNumber is
     * updated, a toast is shown and the Activity finishes; on failure the server's content is
     * shown.
     */
    public static void bindPhone(final Activity activity, final Handler handler, final String phone, final String code) {
        try {
            // 检查会话是否过期
            if (!ensureSession(activity, handler)) {
                return;
            }

            final Context context = activity.getApplicationContext();

            String url = ApiUrls.bindUserPhoneUrl;
            JSONObject json = new JSONObject();
            json.put("newcountrycode", "86");
            json.put("newnumber", phone);
            json.put("validateCode", code);

            final String jsonData = json.toString();
            HashMap<String, String> params = new HashMap<String, String>();
            LoginSession.fillCommonParams(params, context, jsonData);

            final ApiResponse response = LoginSession.postRequest(url, params, jsonData);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!response.isSuccess()) {
                        Toast.makeText(context, response.getContent(), Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            AccountManager.getInstance().getSession().phoneNumber = phone;
                            Toast.makeText(context, StringIds.account_bind_success,
                                    Toast.LENGTH_LONG).show();
                            activity.finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a verification-code request without any session check and returns the raw response for
     * the caller to inspect. JSONException propagates to the caller.
     */
    public static ApiResponse requestSmsCode(Context context, String phoneNumber)
            throws JSONException {
        String countryCode = "86";
        String url = ApiUrls.sendVerifyCodeUrl;

        JSONObject json = new JSONObject();
        json.put("phonecountrycode", countryCode);
        json.put("phonenumber", phoneNumber);

        String jsonData = json.toString();
        HashMap<String, String> params = new HashMap<String, String>();
        LoginSession.fillCommonParams(params, context, jsonData);

        // This request uses HttpHelper directly with encrypt type 5 and a key set through setKey,
        // unlike the type 1 used by the avatar uploads.
        return HttpHelper.request(new HttpHelper.RequestParams.HttpRequestBuilder().       //
                setUrl(url).                                            //
                setParams(params).                                      //
                setBody(jsonData).                                      //
                setEncryptType(5).                                      //
                setKey("").build());
    }

    /**
     * Completes a registration begun with a register token by binding a phone number and code. It
     * refreshes the session first, stores the new session id, user id and auto-login token on
     * success, and returns the response in both cases.
     */
    public static ApiResponse registerByPhone(Context context, String registerToken,
            String phoneNumber, String code) throws JSONException {
        LoginSession.refreshSession(context);

        String url = ApiUrls.thirdPartRegisterUrl;
        JSONObject json = new JSONObject();
        json.put("registertoken", registerToken);
        json.put("phonecountrycode", "86");
        json.put("phonenumber", phoneNumber);
        json.put("validateCode", code);

        String jsonData = json.toString();
        HashMap<String, String> params = new HashMap<String, String>();
        LoginSession.fillCommonParams(params, context, jsonData);

        final ApiResponse response = LoginSession.postRequest(url, params, jsonData);
        // A success response with missing result fields throws JSONException to the caller after
        // the request has already gone through.
        if (response.isSuccess()) {
            String resultMsg = response.getResultMessage();
            JSONObject result = new JSONObject(resultMsg);
            long userId = result.getLong("userid");
            String newSessionId = result.getString("SessionId");
            String newAutoLoginToken = result.getString("AutoLoginToken");

            LoginSession.setSessionId(newSessionId);
            LoginSession.setUserId(context, userId);
            LoginSession.setAutoLoginToken(context, newAutoLoginToken);
        }

        return response;
    }
}

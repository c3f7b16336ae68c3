/*
 * Starts the third-party sign-in flows and routes their results back. The WeChat and QQ SDKs are
 * reached only by reflection, Weibo uses its SsoHandler class directly, and the other login types
 * open screens through intent actions. Setup and use must come in order: registerWeChat stores
 * wxApi before loginWeChat; initQq stores the QQ instance and listener before loginQq and
 * handleQqResult; loginWeibo stores the handler that handleWeiboResult forwards to. Every login
 * entry point checks the network first, and loginWeChat also checks that the WeChat app is
 * installed.
 */
package com.vellano.account.login.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.sina.weibo.sdk.auth.sso.SsoHandler;

import com.loginsdk.res.AppResourceIds;
import com.vellano.account.login.base.QqLoginListener;
import com.vellano.account.login.base.WeiboLoginListener;
import com.vellano.account.login.config.LoginConfig;
import com.dalneno.executor.DeviceInfo;

public class ThirdPartyLogin {
	/**
	 * Set by registerWeChat. If registration failed it stays null, and loginWeChat's reflective
	 * call then fails inside its try, so nothing is sent.
	 */
	private static Object wxApi;

	// The WeChat SDK is accessed through reflection so it stays optional
	public static void registerWeChat(Context context) {
		try {
			Class<?> wxapiFactoryClass = Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory");
			Method createWXAPI = wxapiFactoryClass.getDeclaredMethod("createWXAPI", Context.class, String.class, boolean.class);
			// createWXAPI is static, so the receiver argument is ignored. The third argument is
			// the SDK's check-signature flag.
			wxApi = createWXAPI.invoke(wxapiFactoryClass, context, LoginConfig.wxAppId, true);
			Class<?> iwxapiClass = Class.forName("com.tencent.mm.opensdk.openapi.IWXAPI");
			Method registerApp = iwxapiClass.getDeclaredMethod("registerApp", String.class);
			registerApp.invoke(wxApi, LoginConfig.wxAppId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void loginWeChat(Context context) {
		if (!isPackageInstalled(context, "com.tencent.mm")) {
			Toast.makeText(context, "您尚未安装微信", Toast.LENGTH_LONG).show();
			return;
		}
		if (!DeviceInfo.isNetworkConnected(context)) {
			LoginSession.showToast(context, AppResourceIds.StringIds.loginsdk_net_err);
			return;
		}
		// The redirect toast appears before the request is built, so it shows even if sending
		// fails.
		Toast.makeText(context, "微信登录跳转中...", Toast.LENGTH_SHORT).show();
		try {
			Class<?> reqClass = Class.forName("com.tencent.mm.opensdk.modelmsg.SendAuth$Req");
			Constructor<?> constructor = reqClass.getConstructor();
			Object req = constructor.newInstance();
			Field scopeField = reqClass.getDeclaredField("scope");
			// Asks for the user-info scope and sets a fixed state value on the request.
			scopeField.set(req, "snsapi_userinfo");
			Field stateField = reqClass.getDeclaredField("state");
			stateField.set(req, "dian91_login");
			// getDeclaredMethod looks only at wxApi's runtime class itself, not at its
			// superclasses.
			Method sendReq = wxApi.getClass().getDeclaredMethod("sendReq", Class.forName("com.tencent.mm.opensdk.modelbase.BaseReq"));
			sendReq.invoke(wxApi, req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both are set by initQq and used by the later QQ calls. The listener holds the activity,
	 * handler and progress dialog passed there.
	 */
	private static Object qqTencent;
	private static Object qqListener;

	public static void initQq(Activity activity, Handler handler, ProgressDialog progress) {
		try {
			Class<?> tencentClass = Class.forName("com.tencent.tauth.Tencent");
			Method createInstance = tencentClass.getDeclaredMethod("createInstance", String.class, Context.class);
			qqTencent = createInstance.invoke(tencentClass, LoginConfig.qqAppId, activity);
			qqListener = new QqLoginListener(activity, handler, progress);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void loginQq(Activity activity) {
		if (!DeviceInfo.isNetworkConnected(activity)) {
			LoginSession.showToast(activity, AppResourceIds.StringIds.loginsdk_net_err);
			return;
		}
		try {
			Method isSessionValid = qqTencent.getClass().getDeclaredMethod("isSessionValid");
			boolean isValid = (Boolean) isSessionValid.invoke(qqTencent);
			// If the QQ session is still valid, this logs out and returns without starting a
			// login.
			if (!isValid) {
				Toast.makeText(activity, "QQ登录跳转中..", Toast.LENGTH_LONG).show();
				Method login = qqTencent.getClass().getDeclaredMethod("login", Activity.class, String.class, Class.forName("com.tencent.tauth.IUiListener"));
				login.invoke(qqTencent, activity, "all", qqListener);
			} else {
				Method logout = qqTencent.getClass().getDeclaredMethod("logout", Context.class);
				logout.invoke(qqTencent, activity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forward activity results here. They reach the QQ listener only when the request code equals
	 * the SDK's REQUEST_LOGIN and the result code equals its ACTIVITY_OK, both read reflectively
	 * from static fields.
	 */
	public static void handleQqResult(int requestCode, int resultCode, Intent data) {
		try {
			Class<?> constants = Class.forName("com.tencent.connect.common.Constants");
			int REQUEST_LOGIN = constants.getField("REQUEST_LOGIN").getInt(constants);
			int ACTIVITY_OK = constants.getField("ACTIVITY_OK").getInt(constants);
			if (requestCode == REQUEST_LOGIN && resultCode == ACTIVITY_OK) {
				Method handleLoginData = qqTencent.getClass().getDeclaredMethod("handleLoginData", Intent.class, Class.forName("com.tencent.tauth.IUiListener"));
				handleLoginData.invoke(qqTencent, data, qqListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaced on each loginWeibo call, so only the latest authorization receives forwarded
	 * results.
	 */
	private static SsoHandler weiboSsoHandler;
	public static String weiboRedirectUrl = "https://api.weibo.com/oauth2/default.html";

	public static void loginWeibo(Activity activity, Handler handler, ProgressDialog progress) {
		try {
			if (!DeviceInfo.isNetworkConnected(activity)) {
				LoginSession.showToast(activity, AppResourceIds.StringIds.loginsdk_net_err);
				return;
			}
			Toast.makeText(activity, "微博登录跳转中..", Toast.LENGTH_LONG).show();
			// A new handler is created on every call; its listener gets the activity, handler and
			// progress dialog.
			weiboSsoHandler = new SsoHandler(activity);
			weiboSsoHandler.authorize(new WeiboLoginListener(activity, handler, progress));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void handleWeiboResult(int requestCode, int resultCode, Intent data) {
		try {
			// Does nothing before the first loginWeibo call, because no handler exists yet.
			if (weiboSsoHandler != null) {
				weiboSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void startLoginActivity(Context context, int type) {
		if (!DeviceInfo.isNetworkConnected(context)) {
			Toast.makeText(context, AppResourceIds.StringIds.loginsdk_net_err, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent("com.vellano.account.login.CommonLoginActivity");
		// The login type travels in the intent extra named type.
		intent.putExtra("type", type);
		startOrTell(context, intent);
	}

	public static void startBaiduLogin(Context context) {
		if (!DeviceInfo.isNetworkConnected(context)) {
			Toast.makeText(context, AppResourceIds.StringIds.loginsdk_net_err, Toast.LENGTH_SHORT).show();
			return;
		}
    	Intent intent = new Intent("com.vellano.account.login.BaiduLoginActivity");
    	startOrTell(context, intent);
	}

	// No screen in the app answers these actions
	private static void startOrTell(Context context, Intent intent) {
		// Only ActivityNotFoundException is caught. When no activity handles the action, the user
		// sees a not-supported toast instead of a crash.
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "暂不支持该登录方式", Toast.LENGTH_SHORT).show();
		}
	}

	public static boolean isPackageInstalled(Context context, String pkgName) {
		PackageManager manager = context.getPackageManager();
		try {
			// getPackageInfo throws when the package is absent, and any exception counts as not
			// installed.
			manager.getPackageInfo(pkgName, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}

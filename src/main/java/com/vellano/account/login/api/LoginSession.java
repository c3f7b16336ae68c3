/*
 * Keeps the account login state and talks to the account server. The user id, auto-login token and
 * phone credentials live in the loginprefs SharedPreferences file, and the id, the token and the
 * session id are also cached in static fields. A session is built in two steps: requestPublicKey
 * fetches an RSA modulus, exponent and session id, then requestDes3Key registers a random 3DES
 * key, which postRequest hands to the HTTP layer on later calls. Requests pass through
 * fillCommonParams, which adds device fields, the current session id and a signature. autoLogin
 * combines these steps to trade a stored token for a new session.
 */
package com.vellano.account.login.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.vellano.account.login.AccountManager;
import com.vellano.account.login.config.ApiUrls;
import com.vellano.account.login.util.DesCrypto;
import com.dalneno.e.http.ApiResponse;
import com.dalneno.e.http.HttpHelper;
import com.dalneno.e.http.HttpHelper.RequestParams.HttpRequestBuilder;
import com.dalneno.executor.ApiClient;
import com.dalneno.executor.DeviceInfo;
import com.dalneno.executor.SignUtil;

public class LoginSession {
	/**
	 * Returns the cached id only when it is positive. At -1 (the initial value, or after a failed
	 * autoLogin) or 0 it rereads preferences, where a missing key yields 0.
	 */
	public static long getUserId(Context context) {
		if (userId > 0) return userId;
		SharedPreferences preferences = context.getSharedPreferences("loginprefs", Context.MODE_MULTI_PROCESS);
		userId = preferences.getLong("login_user_id", 0);
		return userId;
	}

	public static void setUserId(Context context, long val) {
		SharedPreferences preferences = context.getSharedPreferences("loginprefs", Context.MODE_MULTI_PROCESS);
		// commit writes synchronously before the cache is updated. Storing -1, as autoLogin does
		// on failure, makes getUserId reread preferences on every call.
		preferences.edit().putLong("login_user_id", val).commit();
		userId = val;
	}

	public static void setUser91Id(Context context, long val) {
		SharedPreferences preferences = context.getSharedPreferences("loginprefs", Context.MODE_MULTI_PROCESS);
		preferences.edit().putLong("login_user_91id", val).commit();
		user91Id = val;
	}

	public static void setPlatformUserId(Context context, int val) {
		SharedPreferences preferences = context.getSharedPreferences("loginprefs", Context.MODE_MULTI_PROCESS);
		preferences.edit().putInt("login_platform_user_id", val).commit();
	}

	public static String getAutoLoginToken(Context context) {
		// Only a non-null token is cached, so while none is stored every call reads preferences
		// again.
		if (autoLoginToken != null) return autoLoginToken;
		SharedPreferences preferences = context.getSharedPreferences("loginprefs", Context.MODE_PRIVATE);
		autoLoginToken = preferences.getString("login_auto_login_token", null);
		return autoLoginToken;
	}

	public static void setAutoLoginToken(Context context, String val) {
		SharedPreferences preferences = context.getSharedPreferences("loginprefs", Context.MODE_PRIVATE);
		// Passing null removes the stored token and clears the cache, so a later autoLogin returns
		// false at once.
		preferences.edit().putString("login_auto_login_token", val).commit();
		autoLoginToken = val;
	}

	public static String getPhoneNumber(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("loginprefs", Context.MODE_PRIVATE);
		return preferences.getString("login_phone_number", null);
	}

	public static void setPhoneNumber(Context context, String val) {
		SharedPreferences preferences = context.getSharedPreferences("loginprefs", Context.MODE_PRIVATE);
		preferences.edit().putString("login_phone_number", val).commit();
	}

	public static String getPhoneNumberPassword(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("loginprefs", Context.MODE_PRIVATE);
		return preferences.getString("login_phone_number_password", null);
	}

	public static void setPhoneNumberPassword(Context context, String val) {
		SharedPreferences preferences = context.getSharedPreferences("loginprefs", Context.MODE_PRIVATE);
		// Stores the value exactly as passed; nothing here encodes it.
		preferences.edit().putString("login_phone_number_password", val).commit();
	}

	public static void setLoginByPhone(Context context, boolean val) {
		SharedPreferences preferences = context.getSharedPreferences("loginprefs", Context.MODE_PRIVATE);
		preferences.edit().putBoolean("login_by_phone", val).commit();
	}

	// Lowers the quality step by step until the encoded image fits into maxSize bytes
	public static byte[] compressBitmap(Bitmap bitmap, int maxSize, String format) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		int quality = 100;
		if ("png".equals(format)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, quality, stream);
		} else {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		}
		// Each pass re-encodes the original bitmap at a quality 10 lower, so there are at most ten
		// retries (90 down to 0). If even quality 0 is larger than maxSize, that oversized result
		// is returned. PNG encoding ignores quality, so an oversized png runs all ten passes at
		// the same size. Any format other than "png" is encoded as JPEG.
		while (stream.toByteArray().length > maxSize && quality > 0) {
			quality -= 10;
			stream.reset();
			if ("png".equals(format)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, quality, stream);
			} else {
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
			}
		}
		byte[] data = stream.toByteArray();
		return data;
	}

	public static boolean isValidPhoneNumber(String phone) {
		// Requires at least 11 characters, all ASCII digits, with no upper limit. A 15-digit
		// string passes, while a 10-digit one or "138-0013-8000" fails.
		if (phone == null || phone.length() < 11) return false;
		String regex = "^[0-9]*$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(phone);
		// Because of the anchors and *, find succeeds only when the whole string is digits.
		return matcher.find();
	}

	public static boolean isValidPassword(String password) {
		// Accepts 6 to 18 characters drawn from digits, ASCII letters, underscore and dot.
		// "abc_1.2" passes, while "abc-123" fails on the hyphen.
		if (password == null || password.length() < 6 || password.length() > 18) return false;
		String regex = "^[0-9A-Za-z_.]*$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(password);
		return matcher.find();
	}

	/**
	 * Checks only emptiness and length, then falls back to the allowed-characters message. It
	 * therefore gives a meaningful reason only for a password that isValidPassword already
	 * rejected.
	 */
	public static String getPasswordError(String password) {
		if (password == null || password.length() == 0) return "密码不能为空";
		if (password.length() < 6) return "密码至少要6位";
		if (password.length() > 18) return "密码不能超过18位";
		return "密码只能包含数字、字母、下划线、小数点";
	}

	/**
	 * Draws each character uniformly from a 64-symbol alphabet of letters, digits, dot and
	 * underscore. A length of 0 gives "".
	 */
	public static String randomString(int length) {
		Random random = new SecureRandom();
		StringBuffer sb = new StringBuffer();
		String str = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._";
		for (int i = 0; i < length; i++) {
			int number = random.nextInt(str.length());
			sb.append(str.charAt(number));
		}
		return sb.toString();
	}

	public static String getSessionId() {
		return sessionId;
	}

	public static void setSessionId(String val) {
		LoginSession.sessionId = val;
	}

	/**
	 * Acts only when no session exists. The public key must come first, because requestDes3Key
	 * sends the new key using the modulus and exponent that step stores; requestDes3Key runs even
	 * if the first step failed. If the key exchange fails, the session id is cleared so the next
	 * call retries both steps.
	 */
	public static void ensureSession(Context context) {
		if (TextUtils.isEmpty(getSessionId())) {
			requestPublicKey(context);
			requestDes3Key(context);
			if (des3Key == null) setSessionId(null);
		}
	}

	public static void refreshSession(Context context) {
		// A stored session is checked with the server and dropped if rejected, and ensureSession
		// then rebuilds it. With no session, no check request is sent.
		if (!TextUtils.isEmpty(getSessionId())) {
			if (!checkSession(context)) {
				setSessionId(null);
			}
		}
		ensureSession(context);
	}

	/**
	 * Synchronized on the class, so concurrent callers run one at a time. On a server rejection it
	 * stores id -1 and clears the token and the AccountManager session. An exception such as a
	 * malformed reply returns false without that reset.
	 */
	public synchronized static boolean autoLogin(Context context) {
		long userId = getUserId(context);
		String autoLoginToken = getAutoLoginToken(context);
		// With no stored token it returns false without any network request.
		if (TextUtils.isEmpty(autoLoginToken)) return false;
		LoginSession.ensureSession(context);
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("UserId", userId);
			jsonObject.put("AutoLoginToken", autoLoginToken);
			String body = jsonObject.toString();
			HashMap<String, String> formParams = new HashMap<>();
			fillCommonParams(formParams, context, body);
			ApiResponse response = postRequest(ApiUrls.autoLoginUrl, formParams, body);
			if (!response.isSuccess()) {
				AccountManager.loginState = response.getResultCode();
				setUserId(context, -1);
				setAutoLoginToken(context, null);
				AccountManager.getInstance().setSession(null);
				return false;
			}
			AccountManager.loginState = response.getResultCode();
			String result = response.getResultMessage();
			jsonObject = new JSONObject(result);
			// Values are saved in this order. If SessionId is missing from the reply, the new id
			// and token are already stored when the exception returns false.
			setUserId(context, jsonObject.getLong("userid"));
			setAutoLoginToken(context, jsonObject.getString("AutoLoginToken"));
			setSessionId(jsonObject.getString("SessionId"));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Called while no session exists, so the signed SessionId field is empty and the body is
	 * signed as "". On success it stores the decoded RSA modulus and exponent and adopts the
	 * returned session id. A non-success reply or an exception leaves the session id null.
	 */
	private static void requestPublicKey(Context context) {
		try {
			HashMap<String, String> formParams = new HashMap<>();
			fillCommonParams(formParams, context, null);
			HttpRequestBuilder builder = new HttpRequestBuilder();
			builder.url(ApiUrls.initSessionUrl);
			builder.params(formParams);
			builder.body((String) null);
			builder.encryptType(0);
			builder.key("DES3_KEY_PLACEHOLDER");
			ApiResponse response = HttpHelper.request(builder.build());
			if (!response.isSuccess()) {
				setSessionId(null);
				return;
			}
			String result = response.getResultMessage();
			JSONObject jsonResult = new JSONObject(result);
			modulus = Base64.decode(jsonResult.getString("Modulus"), Base64.DEFAULT);
			exponent = Base64.decode(jsonResult.getString("Exponent"), Base64.DEFAULT);
			setSessionId(jsonResult.getString("SessionId"));
			int forceVerifyId = jsonResult.optInt("ForceVerifyId", -1);
		} catch (Exception e) {
			e.printStackTrace();
			setSessionId(null);
		}
	}

	// Sends a freshly generated 3DES key, encrypted with the server's RSA public key
	public static void requestDes3Key(Context context) {
		try {
			// 24 ASCII characters give 24 bytes, the length of a three-key 3DES key. The key is
			// kept before the server confirms it; a failed reply or an exception resets it to
			// null, which ensureSession treats as a failed session.
			des3Key = randomString(24);
			JSONObject json = new JSONObject();
			json.put("Des3Key",des3Key);
			String body = json.toString();
			HashMap<String,String> formParams = new HashMap<>();
			fillCommonParams(formParams, context, body);
			HttpRequestBuilder builder = new HttpRequestBuilder();
			builder.url(ApiUrls.setKeyUrl);
			builder.params(formParams);
			builder.body(body);
			builder.encryptType(4);
			// These hold whatever requestPublicKey last stored. A failed public-key request does
			// not reset them, so they may still hold values from an earlier exchange.
			builder.bodyBytes(modulus);
			builder.extraBytes(exponent);
			ApiResponse response = HttpHelper.request(builder.build());
			if (!response.isSuccess()) {
				des3Key = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			des3Key = null;
		}
	}

	/**
	 * Returns true only when the server reports success. Nothing is caught here, so anything
	 * HttpHelper.request throws reaches the caller.
	 */
	public static boolean checkSession(Context context) {
		HashMap<String, String> formParams = new HashMap<>();
		fillCommonParams(formParams, context, "");
		HttpRequestBuilder builder = new HttpRequestBuilder();
		builder.url(ApiUrls.checkSessionUrl);
		builder.params(formParams);
		builder.body("");
		builder.encryptType(0);
		ApiResponse response = HttpHelper.request(builder.build());
		return response.isSuccess();
	}

	// Adds the device and session parameters shared by all requests, plus their signature
	public static void fillCommonParams(HashMap<String, String> formParams, Context context, String body) {
		// A null map is ignored, and a null body is signed as empty. Device fields are computed
		// once and reused, while the session id is read on every call.
		if (formParams == null) return;
		if (body == null) body = "";
		try {
			if (divideVersion == null) divideVersion = ApiClient.urlEncode(ApiClient.resolveDeviceVersion(context));
			// Model, OS release, IMEI and IMSI are URL-encoded, then DES-encrypted with
			// DesCrypto's fixed key and IV.
			if (supPhone == null) supPhone = DesCrypto.encryptDes(DesCrypto.desKey, DesCrypto.desIv, ApiClient.urlEncode(Build.MODEL).getBytes());
			if (supFirm == null) supFirm = DesCrypto.encryptDes(DesCrypto.desKey, DesCrypto.desIv, ApiClient.urlEncode(Build.VERSION.RELEASE).getBytes());
			if (imei == null) imei = DesCrypto.encryptDes(DesCrypto.desKey, DesCrypto.desIv, ApiClient.urlEncode(DeviceInfo.getImei(context)).getBytes());
			if (imsi == null) imsi = DesCrypto.encryptDes(DesCrypto.desKey, DesCrypto.desIv, ApiClient.urlEncode(DeviceInfo.getImsi(context)).getBytes());
			if (cuid == null) cuid = ApiClient.urlEncode(DeviceInfo.getCuid(context));
			String sessionId = getSessionId();
			// Without a session, the SessionId parameter and its part of the signature are both
			// empty strings.
			if (sessionId == null) sessionId = "";
			String pid = "" + ApiClient.pid;
			String mt = "4";
			formParams.put("PID", pid);
			formParams.put("MT", mt);
			formParams.put("DivideVersion", divideVersion);
			formParams.put("SupPhone", supPhone);
			formParams.put("SupFirm", supFirm);
			formParams.put("IMEI", imei);
			formParams.put("IMSI", imsi);
			formParams.put("SessionId", sessionId);
			formParams.put("CUID", cuid);
			formParams.put("ProtocolVersion", "1.0");
			// EncryptType is sent but is not part of the signed string.
			formParams.put("EncryptType", "100");
			StringBuffer encrypt = new StringBuffer();
			// Sign covers this exact sequence: the nine parameter values, the literal 1.0, the
			// body, then the fixed suffix. Changing the order, a value or the body changes the
			// signature.
			encrypt.append(pid).append(mt).append(divideVersion).append(supPhone).append(supFirm).append(imei).append(imsi).append(sessionId)
					.append(cuid).append("1.0").append(body).append("SIGN_SECRET_PLACEHOLDER");
			formParams.put("Sign", SignUtil.sign(encrypt.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * body must be the same string given to fillCommonParams, because it is part of the signature.
	 * Call ensureSession first, since des3Key is null if the key exchange failed.
	 */
	public static ApiResponse postRequest(String url, HashMap<String, String> formParams, String body) {
		HttpRequestBuilder builder = new HttpRequestBuilder();
		builder.url(url);
		builder.params(formParams);
		builder.body(body);
		builder.encryptType(6);
		builder.key(des3Key);
		return HttpHelper.request(builder.build());
	}

	public static void showToast(final Context context, final int stringId) {
		try {
			// The toast is posted to the main looper, so this can be called from any thread.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, stringId, Toast.LENGTH_LONG).show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * -1 means no cached id; getUserId treats only values above 0 as cached.
	 */
	private static long userId = -1;
	private static long user91Id = -1;
	private static String autoLoginToken;
	/**
	 * Held only in memory, so it is lost when the process ends.
	 */
	private static String sessionId;

	/**
	 * Filled lazily by fillCommonParams and reused for every later request.
	 */
	public static String divideVersion;
	public static String supPhone;
	public static String supFirm;
	public static String imei;
	public static String imsi;
	public static String cuid;

	/**
	 * RSA public key parts from requestPublicKey and the 3DES key from requestDes3Key.
	 */
	public static byte[] modulus;
	public static byte[] exponent;
	public static String des3Key;
}

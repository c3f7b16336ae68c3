/*
 * Sends POST requests whose body is 3DES-encrypted and then gzip-compressed, and turns the reply
 * into an ApiResult. postRequest stores its key in the static sessionKey, builds the request and
 * runs it through decryptingResponseHandler. That handler first copies the ResultCode,
 * ResultMessage and BodyEncryptType headers into the instance's result, then uses that encrypt
 * type to choose plain, gzip or 3DES decoding. Terminal ID, channel, User-Agent, product ID and
 * device version live in static fields backed by the "adsdk" preferences file, and each getter
 * reads the file only while its field is empty or zero. getAppContext stays null until init runs
 * with a context.
 */
package com.dalneno.executor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.net.ssl.SSLHandshakeException;

import com.dalneno.util.init.SdkInitializer;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;

/**
 * One instance serves one URL and keeps one ApiResult that every request through it updates, while
 * keys and identifiers are static and shared by all instances.
 */
public class ApiClient {

	/**
	 * Request URL as rewritten by urlEncode in the constructor.
	 */
	private String url;

	/**
	 * Application context cached by init; stays null until init runs with a non-null context.
	 */
	private static Context appContext;

	/**
	 * 终端ID
	 */
	public static String terminalId = "";

	/**
	 * 联盟渠道
	 */
	private static String channelId = "";

	/**
	 * User-Agent
	 */
	private static String userAgent = "";

	/**
	 * 产品id
	 */
	public static int pid = 0;

	/**
	 * Charset used to turn response bytes into text for encrypt types 0, 1, 5 and 6; for type 1 an
	 * unsupported charset falls back to ISO-8859-1.
	 */
	private String charset = "UTF-8";

	/**
	 * 终端版本号
	 */
	public static String deviceVersion;

	public static int bufferSize = 2048;

	/**
	 * Key for replies with encrypt type 5; DESedeKeySpec takes the first 24 bytes of its
	 * platform-default encoding, so it must encode to at least 24 bytes.
	 */
	public static String defaultKey = "REPLACE_WITH_24BYTE_KEY_";
	/**
	 * Key of the latest postRequest, static so it is shared by all instances; encrypt type 6
	 * replies are decrypted with it.
	 */
	private static String sessionKey;
	private static byte[] keyBytesA;
	private static byte[] keyBytesB;

	/**
	 * Returned by every postRequest of this instance; the same object is updated, not replaced, so
	 * a field such as resultCode keeps its earlier value unless the next response sends that
	 * header.
	 */
	private ApiResult result = new ApiResult();

	/**
	 * Set as soon as the User-Agent lookup is posted, so init posts it at most once per process,
	 * even before the lookup has finished.
	 */
	public static boolean initialized = false;

	/**
	 * 判断失败的请求是否重试
	 */
	private HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
		// An executionCount of 1 or more returns false at once; past that check, a dropped
		// connection is retried, an SSL handshake failure never is, and otherwise only requests
		// without an entity are retried.
		@Override
		public boolean retryRequest(IOException exception, int executionCount,
				HttpContext context) {
			if (executionCount >= 1) {
				// Do not retry if over max retry count
				return false;
			}
			if (exception instanceof NoHttpResponseException) {
				// Retry if the server dropped connection on us
				return true;
			}
			if (exception instanceof SSLHandshakeException) {
				// Do not retry on SSL handshake exception
				return false;
			}
			HttpRequest request = (HttpRequest) context
					.getAttribute(ExecutionContext.HTTP_REQUEST);
			// Retry if the request is considered idempotent
			return !(request instanceof HttpEntityEnclosingRequest);
		}
	};

	/**
	 * 文本响应stream处理
	 */
	private ResponseHandler<String> textResponseHandler = new ResponseHandler<String>() {
		@Override
		public String handleResponse(HttpResponse response) throws IOException {
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				applyResponseHeaders(response);

				// 加密方式, 0: 明文；1: gzip格式明文；
				int encryptType = result.getEncryptType();

				HttpEntity entity = response.getEntity();
				if (entity != null) {
					if (encryptType == 0) {

						String responseBody;
						try {
							responseBody = new String(
									EntityUtils.toByteArray(entity), charset);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							responseBody = new String(
									EntityUtils.toByteArray(entity));
						}
						entity.consumeContent();
						return responseBody;

					} else if (encryptType == 1) {

						InputStream is = null;
						BufferedInputStream bis = null;
						try {
							is = entity.getContent();
							bis = new BufferedInputStream(is);
							bis.mark(2);
							// 取前两个字节
							byte[] header = new byte[2];
							int result = bis.read(header);
							// reset输入流到开始位置
							bis.reset();
							// 判断是否是GZIP格式
							int headerData = getShort(header, 0);
							// Gzip 流 的前两个字节是 0x1f 0x8b，按小端读取即 0x8b1f
							if (result != -1 && headerData == 0x8b1f) {
								is = new GZIPInputStream(bis);
							} else {
								is = bis;
							}
							String responseBody = readEntityAsString(entity, is,
									charset);
							return responseBody;
						} catch (UnsupportedEncodingException e) {
							String responseBody = readEntityAsString(entity, is,
									"ISO-8859-1");
							e.printStackTrace();
							return responseBody;
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							entity.consumeContent();
							if (is != null) {
								is.close();
							}
							if (bis != null) {
								bis.close();
							}
						}

						return "";
					}
				}
			}
			return null;
		}
	};

	/**
	 * 文本响应stream处理：识别加密算法
	 */
	private ResponseHandler<String> decryptingResponseHandler = new ResponseHandler<String>() {
		// Returns null for a non-200 status, a missing entity, or an encrypt type other than 0, 1,
		// 5 and 6.
		@Override
		public String handleResponse(HttpResponse response) throws IOException {
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// Must come before getEncryptType, which otherwise keeps the value from an earlier
				// response of this instance (0 on the first).
				applyResponseHeaders(response);

				// 加密方式, 0: 明文；1: gzip；5: des默认密钥；6: des会话密钥；
				int encryptType = result.getEncryptType();

				HttpEntity entity = response.getEntity();
				if (entity != null) {
					if (encryptType == 0) {

						String responseBody;
						try {
							// On an unsupported charset the bytes are decoded again with the
							// platform default charset.
							responseBody = new String(
									EntityUtils.toByteArray(entity), charset);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							responseBody = new String(
									EntityUtils.toByteArray(entity));
						}
						entity.consumeContent();
						return responseBody;

					} else if (encryptType == 1) {

						InputStream is = null;
						BufferedInputStream bis = null;
						try {
							is = entity.getContent();
							bis = new BufferedInputStream(is);
							// mark(2) lets the two header bytes be read and then pushed back by
							// reset, so the GZIP stream or plain reader below starts at the first
							// byte of the body.
							bis.mark(2);
							// 取前两个字节
							byte[] header = new byte[2];
							// This local result is the number of bytes read and hides the result
							// field; -1 means an empty body, which is read as plain text.
							int result = bis.read(header);
							// reset输入流到开始位置
							bis.reset();
							// 判断是否是GZIP格式
							int headerData = getShort(header, 0);
							// Gzip 流 的前两个字节是 0x1f 0x8b，按小端读取即 0x8b1f
							if (result != -1 && headerData == 0x8b1f) {
								is = new GZIPInputStream(bis);
							} else {
								is = bis;
							}
							// The body is read in full here, before the finally block closes the
							// streams.
							String responseBody = readEntityAsString(entity, is,
									charset);
							return responseBody;
						} catch (UnsupportedEncodingException e) {
							// InputStreamReader throws this while being built, before any byte is
							// read, so the same stream can be read again as ISO-8859-1.
							String responseBody = readEntityAsString(entity, is,
									"ISO-8859-1");
							e.printStackTrace();
							return responseBody;
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							entity.consumeContent();
							if (is != null) {
								is.close();
							}
							if (bis != null) {
								bis.close();
							}
						}
						// Any other exception ends up here after the streams are closed, giving an
						// empty string rather than null.
						return "";
					} else if (encryptType == 6) {

						// Type 6 decrypts the whole body with sessionKey, the key postRequest sent
						// the request under; any failure, bad padding included, leaves
						// responseBody null.
						String responseBody = null;
						try {
							byte[] encryptBytes = EntityUtils
									.toByteArray(entity);
							responseBody = new String(desDecrypt(sessionKey,
									encryptBytes), charset);

						} catch (Exception e) {
							e.printStackTrace();
						}
						entity.consumeContent();
						return responseBody;

					} else if (encryptType == 5) {

						// Same as type 6, but decrypted with defaultKey.
						String responseBody = null;
						try {
							byte[] encryptBytes = EntityUtils
									.toByteArray(entity);
							responseBody = new String(desDecrypt(defaultKey,
									encryptBytes), charset);

						} catch (Exception e) {
							e.printStackTrace();
						}
						entity.consumeContent();
						return responseBody;
					}
				}
			}
			return null;
		}
	};

	public ApiClient(String url) {
		// Characters above 0xFF are percent-escaped once here; all others, spaces included, are
		// kept as given.
		this.url = urlEncode(url);
	}

	/**
	 * 从本地存储中读取终端ID
	 */
	public static String getTerminalId(Context context) {

		// Empty means not loaded yet, so an ID saved as empty makes each call read preferences
		// again.
		if (!TextUtils.isEmpty(terminalId)) {
			return terminalId;
		}

		// MODE_MULTI_PROCESS makes Android reload the file when it has changed, so values written
		// by another process are seen.
		SharedPreferences sp = context.getSharedPreferences("adsdk",
				Context.MODE_MULTI_PROCESS);

		terminalId = sp.getString("pref_terminal_id", "");

		return terminalId;
	}

	/**
	 * 保存终端ID到本地存储
	 * 
	 * @param tid
	 *            终端ID
	 */
	public static void setTerminalId(Context context, String tid) {

		SharedPreferences sp = context.getSharedPreferences("adsdk",
				Context.MODE_MULTI_PROCESS);
		// commit writes synchronously, so the value is on disk before the static field changes.
		sp.edit().putString("pref_terminal_id", tid).commit();

		terminalId = tid;
	}

	/**
	 * 从本地存储中读取联盟标识
	 */
	public static String getChannelId(Context context) {

		if (!TextUtils.isEmpty(channelId)) {
			return channelId;
		}

		SharedPreferences sp = context.getSharedPreferences("adsdk",
				Context.MODE_MULTI_PROCESS);

		channelId = sp.getString("pref_channel_id", "");

		return channelId;
	}

	/**
	 * 保存联盟渠道标识到本地存储
	 * 
	 * @param cid
	 *            联盟标识
	 */
	public static void setChannelId(Context context, String cid) {

		SharedPreferences sp = context.getSharedPreferences("adsdk",
				Context.MODE_MULTI_PROCESS);
		sp.edit().putString("pref_channel_id", cid).commit();

		channelId = cid;
	}

	/**
	 * 从本地存储中读取User-Agent字符串
	 */
	public static String getUserAgent(Context context) {

		if (!TextUtils.isEmpty(userAgent)) {
			return userAgent;
		}

		SharedPreferences sp = context.getSharedPreferences("adsdk",
				Context.MODE_MULTI_PROCESS);

		userAgent = sp.getString("pref_user_agent", "");

		return userAgent;
	}

	/**
	 * 保存User-Agent字符串到本地存储
	 * 
	 * @param ua
	 *            User-Agent字符串
	 */
	public static void setUserAgent(Context context, String ua) {

		SharedPreferences sp = context.getSharedPreferences("adsdk",
				Context.MODE_MULTI_PROCESS);
		sp.edit().putString("pref_user_agent", ua).commit();

		userAgent = ua;
	}

	/**
	 * 从本地存储中读取产品ID
	 */
	public static int getPid(Context context) {

		// Zero counts as unset, so a stored product ID of 0 is never cached and each call reads
		// preferences.
		if (pid != 0) {
			return pid;
		}

		SharedPreferences sp = context.getSharedPreferences("adsdk",
				Context.MODE_MULTI_PROCESS);

		pid = sp.getInt("pref_pid", 0);

		return pid;
	}

	/**
	 * 保存产品ID到本地存储
	 * 
	 * @param id
	 *            产品ID
	 */
	public static void setPid(Context context, int id) {

		SharedPreferences sp = context.getSharedPreferences("adsdk",
				Context.MODE_MULTI_PROCESS);

		sp.edit().putInt("pref_pid", id).commit();

		pid = id;
	}

	/**
	 * 从本地存储中读取终端的版本号
	 */
	public static String getDeviceVersion(Context context) {

		if (!TextUtils.isEmpty(deviceVersion)) {
			return deviceVersion;
		}

		SharedPreferences sp = context.getSharedPreferences("adsdk",
				Context.MODE_MULTI_PROCESS);

		deviceVersion = sp.getString("pref_devide_version", "");

		return deviceVersion;
	}

	/**
	 * 保存终端版本号到本地存储
	 * 
	 * @param version
	 *            终端版本号
	 */
	public static void setDeviceVersion(Context context, String version) {

		SharedPreferences sp = context.getSharedPreferences("adsdk",
				Context.MODE_MULTI_PROCESS);
		sp.edit().putString("pref_devide_version", version).commit();

		deviceVersion = version;
	}

	/**
	 * 获取终端版本号，本地未存储时从设备信息中读取
	 */
	public static String resolveDeviceVersion(Context context) {
		// A stored version wins; DeviceInfo is asked only when none is stored, and its value is
		// not saved here.
		String version = ApiClient.getDeviceVersion(context);
		if (TextUtils.isEmpty(version)) {
			version = DeviceInfo.getVersion(context);
		}
		return version;
	}

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * 初始化SDK
	 * 
	 * @param pid
	 *            产品ID
	 * @param channel
	 *            联盟标识
	 */
	public static void init(final Context context, int pid, String channel) {

		// 缓存context
		if (appContext == null && context != null) {
			// The application context is kept rather than the one passed in, and only the first
			// non-null context is stored.
			appContext = context.getApplicationContext();
		}

		// 保存PID
		if (ApiClient.getPid(context) == 0 && pid > 0) {
			// Stored values win: pid is saved only while none is stored. Example: stored 0 with
			// pid 7 saves 7; a later call with 9 keeps 7. The channel below follows the same rule.
			ApiClient.setPid(context, pid);
		}

		// 保存联盟标识
		if (TextUtils.isEmpty(ApiClient.getChannelId(context))
				&& !TextUtils.isEmpty(channel)) {
			ApiClient.setChannelId(context, channel);
		}

		// 缓存User-Agent
		if (TextUtils.isEmpty(ApiClient.getUserAgent(context))
				&& !ApiClient.initialized) {
			// The User-Agent is saved by a Runnable posted to the main looper, so it arrives after
			// init returns and getUserAgent may still be empty right after init.
			ApiClient.initialized = true;

			new Handler(context.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// 调用webview getSettings().getUserAgentString()必须在主线程
					try {
						WebView webView = new WebView(context);
						String ua = webView.getSettings()
								.getUserAgentString();
						ApiClient.setUserAgent(context, ua);
					} catch (Throwable e) {
						// Any failure, such as a WebView that cannot be built, leaves the
						// User-Agent empty; initialized stays true, so init does not try again in
						// this process.
						e.printStackTrace();
					}
				}
			});
		}

		// 继续初始化SDK其余部分
		SdkInitializer.init(context, pid, channel);

	}

	/**
	 * 更新终端版本号，版本变化时清空终端ID
	 */
	public static void refreshDeviceVersion(Context context) {

		String version = DeviceInfo.getVersion(context);

		// A version that differs from the stored one, including the first run when none is stored,
		// saves the new version and clears the terminal ID, which getTerminalId then treats as
		// unset.
		if (!version.equals(ApiClient.getDeviceVersion(context))) {
			Log.e("resetDevideVersion", "Version:" + version);
			ApiClient.setDeviceVersion(context, version);
			ApiClient.setTerminalId(context, "");
		}

	}

	/**
	 * 生成HttpClient并设置超时时间<br>
	 * 
	 * @return DefaultHttpClient
	 */
	public DefaultHttpClient createHttpClient() {
		HttpParams httpParameters = new BasicHttpParams();
		// Connect and read timeouts are both 10 000 ms; a new client is built for each request and
		// shut down by releaseRequest.
		int timeout = 10 * 1000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);

		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		httpClient.setHttpRequestRetryHandler(retryHandler);
		return httpClient;
	}

	/**
	 * Aborts the request and shuts down the client's connection manager; either argument may be
	 * null when a request fails before it is built.
	 */
	public void releaseRequest(HttpRequestBase hrb, HttpClient hc) {
		if (hrb != null)
			hrb.abort();
		if (hc != null)
			hc.getConnectionManager().shutdown();
	}

	/**
	 * gzip压缩指定的数据
	 */
	public static byte[] gzipCompress(byte[] srcBtye) {
		// Null or empty input gives null, and so does any I/O failure.
		if (srcBtye == null || srcBtye.length == 0) {
			return null;
		}
		try {
			ByteArrayOutputStream boutput = new ByteArrayOutputStream();
			GZIPOutputStream goutput = new GZIPOutputStream(boutput);
			goutput.write(srcBtye);
			// The GZIP stream must be closed before toByteArray so that its trailer is written
			// into boutput.
			goutput.close();
			byte[] dstBtye = boutput.toByteArray();
			boutput.flush();
			boutput.close();
			return dstBtye;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * 将码值大于 0xFF 的字符按 UTF8 字节进行 % 编码
	 * 
	 * @param s
	 *            需转换的字符串
	 * @return 转换后的字符串
	 */
	public static String urlEncode(String s) {
		// Example: "a中" keeps 'a' and turns '中' into its three UTF-8 bytes, giving "a%E4%B8%AD";
		// characters 0x00 to 0xFF, '%' and '?' among them, are copied unchanged, and null gives an
		// empty string.
		StringBuffer sb = new StringBuffer();
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
				default:
					if (c >= 0x0000 && c <= 0x00FF) {
						sb.append(c);
					} else {
						byte[] b = new byte[0];
						try {
							b = Character.toString(c).getBytes("UTF-8");
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						for (int j = 0; j < b.length; j++) {
							// Java bytes are signed, so adding 256 turns -28 into 228 (E4); every
							// byte here is at least 0x80, so its hex always has two digits.
							int k = b[j];
							if (k < 0)
								k += 256;
							sb.append("%" + Integer.toHexString(k).toUpperCase());
						}
					}
					break;
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 读取Http Entity
	 * 
	 * @param entity
	 * @param instream
	 * @param charset
	 */
	private static String readEntityAsString(final HttpEntity entity,
			InputStream instream, String charset) throws IOException {

		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}
		if (instream == null) {
			return "";
		}

		// Content length only sizes the starting buffer: -1 (unknown) becomes 4096, and the loop
		// reads to end of stream whatever the length.
		if (entity.getContentLength() > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(
					"HTTP entity too large to be buffered in memory");
		}
		int i = (int) entity.getContentLength();
		if (i < 0) {
			i = 4096;
		}

		Reader reader = new InputStreamReader(instream, charset);
		CharArrayBuffer buffer = new CharArrayBuffer(i);
		try {
			char[] tmp = new char[1024];
			int l;
			while ((l = reader.read(tmp)) != -1) {
				buffer.append(tmp, 0, l);
			}
		} finally {
			// Closing the reader also closes instream.
			reader.close();
		}
		return buffer.toString();
	}

	/**
	 * 按小端顺序读两个字节的short值
	 * 
	 * @param buffer
	 * @param start
	 *            起始内存地址
	 */
	private static int getShort(byte[] buffer, int start) {
		// & 0xff removes sign extension, so byte 0x8b adds 0x8b00 rather than a negative value;
		// buffer[start] is the low byte.
		return ((buffer[start + 1] & 0xff) << 8) | (buffer[start] & 0xff);
	}

	/**
	 * 根据HttpResponse依次提取ResultCode、ResultMessage、BodyEncryptType
	 * 存储于result中
	 * 
	 * @param response
	 */
	private void applyResponseHeaders(HttpResponse response) {
		Header header;
		// Missing headers leave earlier values in result; a ResultCode or BodyEncryptType that is
		// not a number becomes -1, and an encrypt type of -1 makes the handler return null.
		if ((header = response.getFirstHeader("ResultCode")) != null) {
			result.setResultCode(parseIntOrDefault(header.getValue()));
		}
		if ((header = response.getFirstHeader("ResultMessage")) != null) {
			result.setResultMessage(urlDecode(header.getValue()));
		}
		if ((header = response.getFirstHeader("BodyEncryptType")) != null) {
			result.setEncryptType(parseIntOrDefault(header.getValue()));
		}
	}

	/**
	 * url解码
	 */
	private String urlDecode(String text) {
		try {
			// URLDecoder.decode(String) uses the platform default charset; on a malformed escape
			// the raw header text is returned.
			return URLDecoder.decode(text);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return text;
	}

	/**
	 * 解析数字，失败返回-1
	 */
	private int parseIntOrDefault(String text) {
		try {
			return Integer.parseInt(text);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}

	/**
	 * 3DES加密
	 * 
	 * @param key
	 * @param src
	 */
	public static byte[] desEncrypt(String key, byte[] src)
			throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// key.getBytes uses the platform default charset and only its first 24 bytes form the key,
		// while fewer throw InvalidKeyException; PKCS7 padding fills src to a multiple of 8, so 20
		// bytes become 24.
		DESedeKeySpec dks = new DESedeKeySpec(key.getBytes());
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
		SecretKey securekey = keyFactory.generateSecret(dks);
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS7Padding");
		cipher.init(Cipher.ENCRYPT_MODE, securekey);
		return cipher.doFinal(src);
	}

	/**
	 * 3DES解密
	 * 
	 * @param key
	 * @param src
	 */
	public static byte[] desDecrypt(String key, byte[] src)
			throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {

		// Needs the sender's key and mode; input whose length is not a multiple of 8 throws
		// IllegalBlockSizeException.
		DESedeKeySpec dks = new DESedeKeySpec(key.getBytes());
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
		SecretKey securekey = keyFactory.generateSecret(dks);
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS7Padding");
		cipher.init(Cipher.DECRYPT_MODE, securekey);
		return cipher.doFinal(src);
	}

	/**
	 * 发POST请求；请求体先做des加密再gzip压缩
	 * 
	 * @param header
	 *            请求包头
	 * @param body
	 *            请求体文本
	 * @param key
	 *            des加密的key
	 */
	public ApiResult postRequest(HashMap<String, String> header, String body,
			String key) {

		HttpClient httpClient = null;
		HttpPost postRequest = null;
		String responseText = null;
		// Only failed is reset; other fields of the shared result keep earlier values until this
		// response overwrites them.
		result.setFailed(false);
		// A reply of encrypt type 6 comes back under the key that this request is sent with.
		sessionKey = key;

		try {
			postRequest = new HttpPost(url);

			// A null header map adds no extra headers.
			if (header != null) {
				for (String name : header.keySet()) {
					postRequest.addHeader(name, header.get(name));
				}
			}
			// Encryption comes first and gzip second, so the receiver must unzip before
			// decrypting; body.getBytes uses the platform default charset, not the charset field,
			// and a null body sends a POST with no entity.
			if (body != null) {
				byte[] pwd_des = ApiClient.desEncrypt(key, body.getBytes());
				byte[] data_zip = ApiClient.gzipCompress(pwd_des);
				ByteArrayEntity entity = new ByteArrayEntity(data_zip);
				postRequest.setEntity(entity);
			}

			httpClient = createHttpClient();
			// The handler fills result's code, message and encrypt type from the headers and
			// returns the decoded body, or null for a non-200 status.
			responseText = httpClient.execute(postRequest,
					decryptingResponseHandler);

		} catch (Exception e) {
			// Any exception, a key shorter than 24 bytes included, marks the call failed, and
			// timeouts also set timedOut.
			responseText = null;
			result.setFailed(true);

			if (e instanceof SocketTimeoutException
					|| e instanceof ConnectTimeoutException) {
				result.setTimedOut(true);
			}
			e.printStackTrace();

		} finally {
			// Runs on success and on failure, so every request's client is shut down.
			releaseRequest(postRequest, httpClient);
		}

		// Stored even when null; a failure also replaces resultMessage below, overriding any
		// message from the headers.
		result.setResponseJson(responseText);

		if (result.isFailed()) {
			result.setResultMessage("请检查网络");
		}
		return result;
	}

}

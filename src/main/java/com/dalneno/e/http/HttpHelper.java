package com.dalneno.e.http;

import com.dalneno.executor.ApiClient;
import com.dalneno.http.HttpManager;
import com.dalneno.http.crypto.CryptoUtils;
import com.dalneno.http.net.GzipUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 账号、统计和广告 SDK 的 HTTP 请求。POST：参数放在请求头，包体按 encryptType 编码
 * （0 明文，1 gzip，4 RSA，5 默认密钥 3DES，6 会话密钥 3DES）；结果从响应头 ResultCode、
 * ResultMessage、BodyEncryptType 和响应体读出。请求走 HttpManager 的 OkHttpClient，
 * 与 App 的其他请求用同一个服务器设置。
 */
public class HttpHelper {

	private static OkHttpClient defaultClient;

	public static ApiResponse request(RequestParams params) {
		ApiResponse result = new ApiResponse();
		try {
			Request.Builder builder = new Request.Builder().url(params.url)
					.post(RequestBody.create(null, encodeBody(params)));
			if (params.params != null) {
				for (Map.Entry<String, String> entry : params.params.entrySet()) {
					builder.header(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
				}
			}
			try (Response response = client().newCall(builder.build()).execute()) {
				if (!response.isSuccessful()) {
					throw new IOException("HTTP " + response.code());
				}
				result.setResultCode(parseInt(response.header("ResultCode")));
				String message = response.header("ResultMessage");
				if (message != null) {
					result.setResultMessage(URLDecoder.decode(message, "UTF-8"));
				}
				result.setEncryptType(parseInt(response.header("BodyEncryptType"), 0));
				result.setResponseJson(decodeBody(response.body().bytes(), result.getEncryptType(), params.key));
			}
		} catch (Exception e) {
			e.printStackTrace();
			result.setFailed(true);
			result.setTimedOut(e instanceof SocketTimeoutException);
			result.setResultMessage("请检查网络");
		}
		return result;
	}

	/**
	 * GET url 存到 path，返回内容长度（响应没给长度时为写入的字节数），失败返回 -1。
	 */
	public static long download(String url, String path) {
		try (Response response = client().newCall(new Request.Builder().url(url).build()).execute()) {
			if (!response.isSuccessful()) {
				return -1;
			}
			ResponseBody body = response.body();
			long written = 0;
			try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(path)) {
				byte[] buffer = new byte[ApiClient.bufferSize];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					written += n;
				}
			}
			return body.contentLength() >= 0 ? body.contentLength() : written;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	private static synchronized OkHttpClient client() {
		OkHttpClient client = HttpManager.getInstance().getClient();
		if (client != null) {
			return client;
		}
		if (defaultClient == null) {
			defaultClient = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
					.readTimeout(10, TimeUnit.SECONDS).build();
		}
		return defaultClient;
	}

	private static byte[] encodeBody(RequestParams params) throws Exception {
		if (params.body == null) {
			return new byte[0];
		}
		byte[] data = params.body.getBytes("UTF-8");
		switch (params.encryptType) {
			case 1:
				return data.length == 0 ? data : GzipUtil.gzip(data);
			case 4:
				CryptoUtils.modulus = params.bodyBytes;
				CryptoUtils.exponent = params.extraBytes;
				return CryptoUtils.rsaEncrypt(params.body);
			case 5:
				return ApiClient.gzipCompress(ApiClient.desEncrypt(ApiClient.defaultKey, data));
			case 6:
				return ApiClient.gzipCompress(ApiClient.desEncrypt(params.key, data));
			default:
				return data;
		}
	}

	private static String decodeBody(byte[] data, int encryptType, String key) {
		try {
			if (data.length > 0 && (encryptType == 5 || encryptType == 6)) {
				data = ApiClient.desDecrypt(encryptType == 5 ? ApiClient.defaultKey : key, data);
			}
			// gzip魔数 1f 8b
			if (data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
				InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[ApiClient.bufferSize];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				data = out.toByteArray();
			}
			return new String(data, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static int parseInt(String text) {
		return parseInt(text, -1);
	}

	private static int parseInt(String text, int def) {
		try {
			return Integer.parseInt(text);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * 请求参数：url、请求头参数、包体及其编码方式和密钥（类型 4 时 bodyBytes/extraBytes 为 RSA 的 modulus/exponent）。
	 */
	public static class RequestParams {
		private String url;
		private Map<String, String> params;
		private String body;
		private int encryptType;
		private String key;
		private byte[] bodyBytes;
		private byte[] extraBytes;

		public static class HttpRequestBuilder {
			private final RequestParams p = new RequestParams();

			public HttpRequestBuilder url(String url) {
				p.url = url;
				return this;
			}

			public HttpRequestBuilder params(Map<String, String> params) {
				p.params = params;
				return this;
			}

			public HttpRequestBuilder body(String body) {
				p.body = body;
				return this;
			}

			public HttpRequestBuilder encryptType(int encryptType) {
				p.encryptType = encryptType;
				return this;
			}

			public HttpRequestBuilder key(String key) {
				p.key = key;
				return this;
			}

			public HttpRequestBuilder bodyBytes(byte[] bodyBytes) {
				p.bodyBytes = bodyBytes;
				return this;
			}

			public HttpRequestBuilder extraBytes(byte[] extraBytes) {
				p.extraBytes = extraBytes;
				return this;
			}

			public HttpRequestBuilder setUrl(String url) {
				return url(url);
			}

			public HttpRequestBuilder setParams(Map<String, String> params) {
				return params(params);
			}

			public HttpRequestBuilder setBody(String body) {
				return body(body);
			}

			public HttpRequestBuilder setEncryptType(int encryptType) {
				return encryptType(encryptType);
			}

			public HttpRequestBuilder setKey(String key) {
				return key(key);
			}

			public RequestParams build() {
				return p;
			}
		}
	}
}

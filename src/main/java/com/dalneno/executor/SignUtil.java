package com.dalneno.executor;

import java.security.MessageDigest;

/**
 * 签名与摘要：MD5，小写十六进制。
 */
public class SignUtil {

	public static String sign(String text) {
		return digest(text);
	}

	public static String md5(String text) {
		return digest(text);
	}

	public static String digest(String text) {
		try {
			return digest(text.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String digest(byte[] data) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : md5) {
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}

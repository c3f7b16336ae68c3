package com.dalneno.e.http;

import java.io.File;

public class BitmapDownloader {

	/**
	 * 下载图片到 path；没下载完整时不留文件。
	 */
	public static void downloadImage(String url, String path) {
		long length = HttpHelper.download(url, path);
		File file = new File(path);
		if (file.exists() && (length <= 0 || file.length() != length)) {
			file.delete();
		}
	}
}

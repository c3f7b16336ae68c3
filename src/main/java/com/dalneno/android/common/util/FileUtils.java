/*
 * Static helpers for local files: directory and .mp3 filters, existence checks and deletion, JPEG
 * saving of a Bitmap, HTTP download to a path, and readable size text. Failures are printed and
 * turned into false or a fallback value rather than thrown.
 */
package com.dalneno.android.common.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * 文件相关的工具类
 */
public class FileUtils {

	// 判断是否为目录的过滤器
	public static FileFilter directoryFilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
	};
	// 判断是否为音乐文件的过滤器
	public static FileFilter mp3Filter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			String name = pathname.getName();
			// The extension test ignores case, so "Song.MP3" matches.
			if (name.toLowerCase().endsWith(".mp3")) {
				return true;
			}
			return false;
		}
	};

	public static void deleteFile(String path) {
		try {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/***
	 * 判断文件是否存在
	 */
	public static boolean fileExists(String path) {
		try {
			File file = new File(path);
			return file.exists();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/***
	 * 保存图片至磁盘
	 */
	public static boolean saveBitmap(String filePath, String fileName,
			Bitmap bm) {
		if (bm == null) {
			return false;
		}

		try {
			File filePathF = new File(filePath);
			if (!filePathF.exists()) {
				if (!filePathF.mkdirs())
					return false;
			}
			if (fileName == null || fileName.trim().length() == 0) {
				// With no usable name, the file is named after the current time in milliseconds
				// plus ".jpg".
				fileName = System.currentTimeMillis() + ".jpg";
			}
			File f = new File(filePath, fileName);

			FileOutputStream out = new FileOutputStream(f);
			// Always JPEG at quality 100, whatever extension the name has.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * 下载文件到指定路径
	 */
	public static boolean downloadFile(String requestUrl, String file_path) {
		File file = null;
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			file = new File(file_path);
			// An existing file counts as already downloaded and returns success without a request
			// or any check of its contents.
			if (file.exists()) {
				return true;
			}
			URL url = new URL(requestUrl);
			HttpURLConnection urlConn = (HttpURLConnection) url
					.openConnection();
			urlConn.setConnectTimeout(8000);
			urlConn.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6");
			// A single 302 redirect is followed by opening the Location URL. The new connection
			// gets a 5000 ms read timeout but not the connect timeout or User-Agent set on the
			// first.
			if (urlConn.getResponseCode() == 302) {
				// HTTP重定向
				url = new URL(urlConn.getHeaderField("Location"));
				urlConn = (HttpURLConnection) url.openConnection();
				urlConn.setRequestMethod("GET");
				urlConn.setReadTimeout(5000);
			}
			is = urlConn.getInputStream();
			// Gzip-encoded bodies are unpacked before writing, so the file holds the decoded
			// bytes.
			if (urlConn.getContentEncoding() != null
					&& urlConn.getContentEncoding().equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(urlConn.getInputStream());
			}
			byte[] buffer = new byte[2048];
			fos = new FileOutputStream(file);
			int byteread = 0;
			while ((byteread = is.read(buffer)) != -1) {
				fos.write(buffer, 0, byteread);
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			// On failure the partly written file is removed, so a later call, which treats an
			// existing file as done, tries again.
			if (file != null && file.exists()) {
				deleteFile(file.getAbsolutePath());
			}
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.close();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	/***
	 * format文件大小
	 * 
	 * @return format(值)B KB MB GB
	 * 
	 */
	public static String formatFileSize(long length, int valueUnit) {
		String unit = "B";
		final int unit_step = 1024;
		float size = length;

		float value = 1f;

		// valueUnit 1 to 4 keeps that many decimal places by rounding size*10^n; any other value
		// rounds to a whole number.
		switch (valueUnit) {
		case 1:
			value = 10f;
			break;
		case 2:
			value = 100f;
			break;
		case 3:
			value = 1000f;
			break;
		case 4:
			value = 10000f;
			break;
		}

		try {
			// Each step divides by 1024 and moves to the next unit, ending at GB. For example,
			// 1536 with valueUnit 2 gives 1.5, then round(150)/100, giving "1.5KB"; with valueUnit
			// 0 it gives "2.0KB".
			if (size < unit_step) {
				return (Math.round(size * value) / value + unit);
			}
			size = size / unit_step;

			unit = "KB";

			if (size < unit_step) {
				return (Math.round(size * value) / value + unit);
			}
			size = size / unit_step;

			unit = "MB";
			if (size < unit_step) {
				return (Math.round(size * value) / value + unit);
			}
			size = size / unit_step;

			unit = "GB";
		} catch (Exception ex) {
			ex.printStackTrace();
			return "-1B";
		}
		return (Math.round(size * value) / value + unit);
	}

}

/*
 * Reads device memory figures in megabytes. Available memory comes from ActivityManager on each
 * call, and total memory is parsed from /proc/meminfo and cached. The single instance is created
 * from the first Context passed and keeps it.
 */
package com.dalneno.android.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class SystemMemoryOperator {
	/**
	 * -1 means not read yet or the last read failed; any other value is the cached total in MB.
	 */
	private int totalMemory = -1;// 内存大小

	private static SystemMemoryOperator instance;
	private PackageManager pm;
	private ActivityManager activityManager;
	private Context context;
	
	private SystemMemoryOperator(Context context) {
			this.context = context;
	        this.pm = context.getApplicationContext().getPackageManager();
	        this.activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
	}
	
	public static SystemMemoryOperator getInstance(Context context) {
		if(instance == null)
			instance = new SystemMemoryOperator(context);
		return instance;
	}
	
	/**
	 * 获取可用内存(MB)
	 */
	public int getAvailableMemory() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);
		// Integer division floors to whole MB: 1,572,864,000 bytes gives 1500.
		return (int) (mi.availMem / (1024 * 1024));
	}

	/**
	 * 获取系统总内存
	 */
	public int getTotalMemory() {
		if(totalMemory != -1)
			return totalMemory;
		Log.d("SystemMemoryOperator", "getTotalMemo");
		File file = new File("/proc/meminfo");
		BufferedReader bufferedReader = null;

		try {

			bufferedReader = new BufferedReader(new InputStreamReader(
					new FileInputStream(file)));
			String line = null;

			do {

				line = bufferedReader.readLine();
				if (line == null) {
					break;
				}
				// The search is case-insensitive and stops at the first line containing
				// "memtotal".
				if (line.toLowerCase().indexOf("memtotal") != -1) {
					break;
				}
			} while (true);

			bufferedReader.close();

			if (line != null) {
				// Every non-digit is removed, so "MemTotal: 2048000 kB" becomes "2048000". That
				// value is in kB, and dividing by 1024 gives 2000 MB.
				line = line.replaceAll("\\D*", "").trim();
			}

			totalMemory = Integer.parseInt(line) / 1024;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return totalMemory;
	}
}

package com.dalneno.util.init;

import android.content.Context;

import com.dalneno.executor.ApiClient;

/**
 * SDK 初始化的其余部分（ApiClient.init 之后）：终端版本变化时更新版本号并清空终端ID。
 */
public class SdkInitializer {

	public static void init(Context context, int pid, String channel) {
		ApiClient.refreshDeviceVersion(context);
	}
}

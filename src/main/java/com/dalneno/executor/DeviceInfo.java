package com.dalneno.executor;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;

import com.dalneno.android.common.util.FileUtils;
import com.dalneno.http.net.AppInfo;
import com.dalneno.http.net.TelephonyUtil;

/**
 * 设备信息（SDK 使用）：网络状态、设备标识、屏幕尺寸和文件操作，多数转给 App 已有的工具类。
 */
public class DeviceInfo {

	public static String getVersion(Context context) {
		return AppInfo.getAppVersion(context);
	}

	public static boolean isNetworkAvailable(Context context) {
		return com.dalneno.android.common.util.DeviceInfo.isNetworkAvailable(context);
	}

	public static boolean isNetworkConnected(Context context) {
		return isNetworkAvailable(context);
	}

	public static boolean isWifi(Context context) {
		return com.dalneno.android.common.util.DeviceInfo.isWifiConnected(context);
	}

	public static String getImei(Context context) {
		return TelephonyUtil.getDeviceId(context);
	}

	public static String getImsi(Context context) {
		return TelephonyUtil.getSubscriberId(context);
	}

	/**
	 * 设备唯一标识（CUID），取不到时用 IMEI。
	 */
	public static String getCuid(Context context) {
		return AppInfo.getCuid(context, getImei(context));
	}

	public static String getDuid(Context context) {
		return getCuid(context);
	}

	public static int dipToPx(Context context, float dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * {宽, 高}，单位像素。
	 */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[]{dm.widthPixels, dm.heightPixels};
	}

	public static void deleteFile(String path) {
		FileUtils.deleteFile(path);
	}

	public static boolean saveBitmap(String dir, String fileName, Bitmap bitmap) {
		return FileUtils.saveBitmap(dir, fileName, bitmap);
	}

	/**
	 * 关闭硬件加速，让遮罩层的裁剪绘制在所有设备上一致。
	 */
	public static void setOverlay(View view) {
		view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
}

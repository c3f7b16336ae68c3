/*
 * Reads app metadata: the version name from the package manager with a "0.1" fallback, and a
 * device id from an external library with a fallback chosen by the caller.
 */
package com.dalneno.http.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class AppInfo {

    public static String getAppVersion(Context context) {
        String packageName = context.getPackageName();
        return getVersionName(context, packageName);
    }

    public static String getVersionName(Context context, String packageName) {
        // "0.1" is returned when the package is not found, when any exception is thrown, or when
        // versionName is null or empty.
        String versionName = "0.1";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            versionName = packageInfo.versionName;
            if (TextUtils.isEmpty(versionName)) {
                versionName = "0.1";
            }
        } catch (Exception e) {
        }
        return versionName;
    }

    public static String getCuid(Context context, String fallback) {
        // Catching Error as well as Exception means a missing library class or a linkage failure
        // yields the fallback instead of crashing.
        try {
            return com.baidu.android.common.util.CommonParam.getCUID(context);
        }catch (Exception | Error e){
            return fallback;
        }
    }

}

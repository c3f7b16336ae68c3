/*
 * Stands in for the Weibo SDK (com.sina.weibo.sdk 4.x), which no registry serves:
 * keeps the app's Weibo configuration and tells whether the Weibo app is on the device.
 */
package com.sina.weibo.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
    private static AuthInfo sAuthInfo;

    public static void install(Context context, AuthInfo authInfo) {
        sAuthInfo = authInfo;
    }

    public static boolean isWbInstall(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.sina.weibo", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

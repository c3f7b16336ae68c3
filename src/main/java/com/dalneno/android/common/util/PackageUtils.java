/*
 * Checks whether a package is installed by asking PackageManager for its info. A null or empty
 * name, or a NameNotFoundException, yields false.
 */
package com.dalneno.android.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class PackageUtils {

    /**
     * @param context 应用上下文
     * @param packageName 包名
     * @return 是否安装应用
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            // Flag 0 requests no extra info; only whether the lookup succeeds matters.
            packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }
}

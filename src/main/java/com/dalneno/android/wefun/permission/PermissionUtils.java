/*
 * Static helpers for the permission package: the list of required permissions, grant checks and a
 * launcher for the app's settings screen.
 */
package com.dalneno.android.wefun.permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * 权限相关的工具类
 */
public class PermissionUtils {
  /**
   * 需要的权限
   */
  public static final String[] REQUIRED_PERMISSIONS = {
    Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE
  };

  public static boolean isPermissionGranted(Context context, String perm) {
    // Below API 23, permissions are granted at install time, so every check passes.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    } else {
      return context.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }
  }

  /**
   * 打开权限设置界面
   */
  public static void openAppSettings(Context activity, String packageName) {
    try {
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      // The package: URI makes the details intent open this package's own settings page. Any
      // failure to start it is printed and ignored.
      Uri uri = Uri.parse("package:" + packageName);
      intent.setData(uri);
      activity.startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static boolean areAllPermissionsGranted(Context context) {
    // Returns false at the first permission that is not granted.
    for (String permission : REQUIRED_PERMISSIONS) {
      boolean granted = isPermissionGranted(context, permission);
      if (!granted) {
        return false;
      }
    }
    return true;
  }
}

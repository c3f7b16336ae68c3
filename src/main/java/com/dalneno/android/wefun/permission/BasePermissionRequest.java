/*
 * Drives a runtime permission request in a fixed order: subclasses supply the permission list,
 * request code and dialogs, and request() chooses between a rationale dialog, a go-to-settings
 * dialog or the system prompt. Results reach this class when the host activity forwards its
 * callback to onRequestPermissionsResult, which passes them on to onPermissionResults or
 * onEmptyResult. Earlier denials are read from ConfigPrefs, keyed by the permission name.
 */
package com.dalneno.android.wefun.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.dalneno.android.common.config.prefs.ConfigPrefs;

public abstract class BasePermissionRequest {
  protected Activity activity;

  public BasePermissionRequest(Activity activity) {
    this.activity = activity;
  }

  public void request() {

    String[] missingPermissions = getMissingPermissions();
    // A null list from getMissingPermissions means nothing is missing, so no dialog or prompt is
    // shown.
    if ((missingPermissions == null) || hasAllPermissions()) {
      return;
    }

    //判断是否之前拒绝过, 是就返回true
    for (String perm : missingPermissions) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this.activity, perm)) {
        showRationale(perm);
        return;
      }
    }

    //之前被拒绝过的权限,提示去设置页开启
    for (String perm : missingPermissions) {
      // A stored false under the permission name marks an earlier denial; when no rationale is due
      // for any permission, this shows the settings dialog instead of the system prompt.
      if (ConfigPrefs.getInstance(activity.getApplicationContext()).getPreferences().contains(perm) && !ConfigPrefs
        .getInstance(activity.getApplicationContext()).getPreferences().getBoolean(perm, false)) {
        showMissingPermissionsDialog();
        return;
      }
    }

    ActivityCompat.requestPermissions(this.activity, missingPermissions, getRequestCode());
  }

  /**
   * 权限请求结果
   */
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    // Returns true only for this request's code, so when it returns false the activity can offer
    // the same callback to other handlers.
    if (requestCode == getRequestCode()) {
      //权限申请请求回调
      if (results.length == 0) {
        //被打断：比如正在申请权限的时候点击Home键;
        onEmptyResult();
      } else {
        onPermissionResults(permissions, results);
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * @return true: 已经有所有的权限；false：尚未有所有的权限.
   */
  public boolean hasAllPermissions() {
    String[] missingPermissions = getMissingPermissions();
    if ((missingPermissions == null) || (missingPermissions.length == 0)) {
      return true;
    }

    for (String perm : missingPermissions) {
      if (!PermissionUtils.isPermissionGranted(activity, perm)) {
        return false;
      }
    }
    return true;
  }

  /**
   * 请求系统单个权限
   */
  protected void requestPermission(String permission) {
    ActivityCompat.requestPermissions(this.activity, new String[]{permission}, getRequestCode());
  }

  public abstract int getRequestCode();

  public abstract String[] getMissingPermissions();

  public abstract void showMissingPermissionsDialog();

  /**
   * 当用户之前拒绝过该权限时会调用到
   */
  protected abstract void showRationale(String permission);

  protected abstract void onPermissionResults(String[] permissions, int[] results);

  protected boolean isGranted(int result) {
    return result == PackageManager.PERMISSION_GRANTED;
  }

  protected abstract void onEmptyResult();
}

/*
 * Requests PermissionUtils.REQUIRED_PERMISSIONS under request code 1000. getMissingPermissions
 * filters that list by current grant state, and both dialogs build their text from string
 * resources chosen per permission. Each system result is stored in ConfigPrefs as a boolean keyed
 * by the permission name, and the base request() later reads it to decide whether to show the
 * settings dialog. Cancelling either dialog finishes the activity.
 */
package com.dalneno.android.wefun.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dalneno.android.common.config.prefs.ConfigPrefs;
import com.dalneno.android.wefun.R;
import com.dalneno.android.wefun.module.common.DialogHelper;

import java.util.ArrayList;
import java.util.List;

public class DefaultPermissionRequest extends BasePermissionRequest {

  private int requestCode = 1000;
  private String[] permissions = PermissionUtils.REQUIRED_PERMISSIONS;
  private Context context;

  public DefaultPermissionRequest(Activity activity) {
    super(activity);
    context = activity;
  }

  @Override
  public int getRequestCode() {
    return requestCode;

  }

  @Override
  public String[] getMissingPermissions() {

    // Returns null, not an empty array, when everything is granted, and the base class checks for
    // null. For example, if only the storage permission is granted, the result holds just the
    // phone-state permission.
    List<String> missingPermissions = new ArrayList<>(permissions.length);
    for (String perm : this.permissions) {
      if (!PermissionUtils.isPermissionGranted(activity, perm)) {
        missingPermissions.add(perm);
      }
    }
    return missingPermissions.isEmpty() ? null : missingPermissions.toArray(new String[missingPermissions.size()]);
  }

  /**
   * 请求权限回调：该PermissionRequest所关注的权限结果都必须保存到SharedPreferences
   */
  @Override
  protected void onPermissionResults(String[] permissions, int[] results) {
    // Each key is written on its own, so the reverse order does not change what is stored. A
    // denial writes false, which makes the next request() show the settings dialog unless a
    // rationale is due first.
    for (int i = permissions.length - 1; i >= 0; i--) {
      String permission = permissions[i];
      int result = results[i];

      //打印日志
      Log.e("pdw",
            String.format("权限-%s-被%s", permission, result == PackageManager.PERMISSION_DENIED ? "拒绝了" : "授予了"));

      ConfigPrefs.getInstance(context.getApplicationContext()).getPreferences().edit().putBoolean(permission, isGranted(result)).apply();

      boolean accept = isGranted(result);

    }
  }

  @Override
  protected void onEmptyResult() {
  }

  /**
   * 提示用户到设置页开启缺少的权限
   */
  @Override
  public void showMissingPermissionsDialog() {
    String[] missingPermissions = getMissingPermissions();
    if ((missingPermissions == null) || (missingPermissions.length == 0)) {
      return;
    }
    // Joins display names with commas. For example, if phone state and storage are both missing,
    // the text is the device name, a comma, then the storage name. Permissions outside the three
    // handled ones add no text but still get a separator.
    StringBuilder sb = new StringBuilder("");
    for (int i = 0; i < missingPermissions.length; i++) {
      String permission = missingPermissions[i];
      if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
        sb.append(activity.getString(R.string.permission_location));
      } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
        sb.append(activity.getString(R.string.permission_device));
      } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
        sb.append(activity.getString(R.string.permission_storage));
      }
      if (i != missingPermissions.length - 1) {
        sb.append(",");
      }
    }
    String msg = activity.getString(R.string.permission_notask_dialog_msg, sb);
    String title = activity.getString(R.string.permission_notask_dialog_title);

    Dialog dialog = DialogHelper.INSTANCE.createDialog(activity,
                                                       title,
                                                       msg,
                                                       null,
                                                       context.getResources().getString(R.string.common_cancel),
                                                       this::onExitClicked,
                                                       null,
                                                       null,
                                                       context.getResources().getString(R.string.common_confirm),
                                                       this::onOpenSettingsClicked,
                                                       false);
    // Neither an outside touch nor the back key dismisses the dialog, so the user can leave it
    // only through one of its buttons.
    dialog.setCanceledOnTouchOutside(false);
    dialog.setCancelable(false);
    dialog.show();

  }

  private void onExitClicked(DialogInterface dialog, int which) {
    activity.finish();
  }

  private void onOpenSettingsClicked(DialogInterface dialog, int which) {
    // The dialog closes before the settings screen opens. openAppSettings catches and prints any
    // failure to launch.
    dialog.dismiss();
    PermissionUtils.openAppSettings(activity, activity.getPackageName());
  }

  @Override
  protected void showRationale(String permission) {
    String msg = "";
    String permissionName = "";

    // Each handled permission picks its own name and message. Any other permission leaves both
    // empty, so the title is formatted with an empty name.
    if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
      permissionName = activity.getString(R.string.permission_location);
      msg = activity.getString(R.string.permission_rationale_msg_location, permissionName);
    } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
      permissionName = activity.getString(R.string.permission_device);
      msg = activity.getString(R.string.permission_rationale_msg_device, permissionName);
    } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
      permissionName = activity.getString(R.string.permission_storage);
      msg = activity.getString(R.string.permission_rationale_msg_storage, permissionName);

    }
    String title = activity.getString(R.string.permission_rationale_title, permissionName);

    Dialog dialog = DialogHelper.INSTANCE.createDialog(activity,
                                                       title,
                                                       msg,
                                                       null,
                                                       context.getResources().getString(R.string.common_cancel),
                                                       this::onRationaleCancelled,
                                                       null,
                                                       null,
                                                       context.getResources().getString(R.string.common_confirm),
                                                       (dialog1, which) -> onRationaleConfirmed(permission, dialog1, which),
                                                       false);
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }

  private void onRationaleCancelled(DialogInterface dialog, int which) {
    // Cancelling the rationale finishes the host activity, just as exiting the settings dialog
    // does.
    activity.finish();
  }

  private void onRationaleConfirmed(String permission, DialogInterface dialog, int which) {
    // Asks the system for this one permission only, under the same request code, so the answer
    // comes back through onRequestPermissionsResult and is stored like any other result.
    requestPermission(permission);
  }
}

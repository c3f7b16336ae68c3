/*
 * Builds the ordered list of share targets for the home page share panel: five fixed app targets
 * followed by extra actions chosen by mode. An app target is marked selected only when its package
 * is installed, while the extra actions are always selected. items keeps display order and is what
 * getItems returns, and itemsByKey holds the app targets under a package/activity string. All the
 * work happens in the constructor, so a provider reflects install state at the moment it is
 * created.
 */
package com.dalneno.android.wefun.share;

import android.content.Context;

import com.dalneno.android.common.util.PackageUtils;
import com.dalneno.android.wefun.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页分享
 *
 */
public class ShareItemProvider {

  private List<ShareItem> items; // 按顺序展示
  private Map<String, ShareItem> itemsByKey; // 用于查找
  private Context context;
  /**
   * The default 2 is always replaced by the constructor argument.
   */
  private int mode = 2;

  public ShareItemProvider(Context context, int mode) {
    items = new ArrayList<>();
    itemsByKey = new HashMap<>();
    this.context = context;
    this.mode = mode;
    addDefaultApps();
    addExtraItems();
  }

  public List<ShareItem> getItems() {
    // Returns the internal list itself, so changes made by the caller show up in later calls.
    return items;
  }

  private void addDefaultApps() {
    addAppItem("com.tencent.mm1",
               "com.tencent.mm",
               "com.tencent.mm.ui.tools.ShareImgUI",
               R.string.settings_home_apps_shared_wx_name,
               R.string.settings_home_apps_shared_wx_friend,
               R.drawable.shared_icon_wechat_selector,
               true);
    // Shares its package with the previous entry and differs only in key and activity, and the
    // different key keeps the two items unequal.
    addAppItem("com.tencent.mm2",
               "com.tencent.mm",
               "com.tencent.mm.ui.tools.ShareToTimeLineUI",
               R.string.settings_home_apps_shared_wx_name,
               R.string.settings_home_apps_shared_wx_friends,
               R.drawable.shared_icon_networking_selector,
               true);
    addAppItem("com.tencent.mobileqq",
               "com.tencent.mobileqq",
               "com.tencent.mobileqq.activity.JumpActivity",
               R.string.settings_home_apps_shared_mobile_qq_name,
               R.string.settings_home_apps_shared_mobile_qq,
               R.drawable.shared_icon_qq_selector,
               true);
    addAppItem("com.sina.weibo",
               "com.sina.weibo",
               "com.sina.weibo.ComposerDispatchActivity",
               R.string.settings_home_apps_shared_sina_weibo,
               R.string.settings_home_apps_shared_sina_weibo,
               R.drawable.shared_icon_weibo_selector,
               true);
    addAppItem("com.tencent.mobileqq2",
               "com.tencent.mobileqq",
               "com.qzone.ui.operation.QZonePublishMoodActivity",
               R.string.settings_home_apps_shared_mobile_qq_name,
               R.string.settings_home_apps_shared_qzone,
               R.drawable.shared_icon_qzone_selector,
               true);
  }

  /**
   * 添加一个分享项。{@link ShareItem}
   *
   * @param packageName  用于查找apk是否已安装
   * @param isInListView 是否需要展示
   */
  private void addAppItem(String key,
                          String packageName,
                          String activityName,
                          int label,
                          int subtitle,
                          int icon,
                          boolean isInListView) {
    ShareItem item = new ShareItem();
    item.setKey(key);
    item.setPackageName(packageName);
    item.setSubtitle(context.getString(subtitle));
    item.setLabel(context.getString(label));
    item.setActivityName(activityName);
    item.setIcon(context.getResources().getDrawable(icon));
    // The map key is the package plus the activity, not item.key, and the item is put in the map
    // even when it is not listed.
    itemsByKey.put(packageName + '/' + activityName, item);
    if (isInListView) {
      // Apps that are not installed are still listed but left unselected.
      if (PackageUtils.isPackageInstalled(context, packageName)) {
        item.setSelected(true);
      }
      items.add(item);
    }
  }

  private void addExtraItems() {
    // Mode 2 adds report, mode 1 adds delete, and any other value adds neither. For example, mode
    // 2 gives five apps, report, then copy link, which is seven items.
    if (2 == mode) {
      // Extra actions have an empty package, activity and label, carry their text as the subtitle,
      // and are not added to itemsByKey.
      items.add(new ShareItem("report",
                              "",
                              "",
                              "",
                              context.getString(R.string.settings_home_apps_shared_report),
                              context.getResources().getDrawable(R.drawable.shared_icon_report_selector),
                              true));
    }
    if (1 == mode) {
      items.add(new ShareItem("delete",
                              "",
                              "",
                              "",
                              context.getString(R.string.settings_home_apps_shared_delete),
                              context.getResources().getDrawable(R.drawable.shared_icon_delete_selector),
                              true));
    }
    // Copy link is added for every mode and is always last.
    items.add(new ShareItem("copy_link",
                            "",
                            "",
                            "",
                            context.getString(R.string.settings_home_apps_shared_copy_link),
                            context.getResources().getDrawable(R.drawable.shared_icon_copy_link_selector),
                            true));

  }

}

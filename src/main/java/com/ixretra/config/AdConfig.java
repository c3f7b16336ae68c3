/*
 * Keeps a single instance backed by a private SharedPreferences file, whose only stored setting
 * says whether video ads may download over 4G. getInstance builds the instance once under a class
 * lock and re-reads that boolean on every call, so isDownloadVideoOn4G returns the value from the
 * latest getInstance.
 */
package com.ixretra.config;

import android.content.Context;
import android.content.SharedPreferences;

public class AdConfig {

    //是否在4g网络进行视频广告下载
    private static boolean downloadVideoOn4G = false;

    private static SharedPreferences prefs;
    private static AdConfig instance = null;

    private AdConfig(Context context) {
        prefs = context.getSharedPreferences("advert_config_pref", Context.MODE_PRIVATE);
    }

    public static AdConfig getInstance(Context context) {
        // 双重检查锁定，保证只被初始化一次
        if (instance == null) {
            synchronized (AdConfig.class) {
                if (instance == null) {
                    instance = new AdConfig(context);
                }
            }
        }
        //加载用户设置
        if (prefs != null) {
            downloadVideoOn4G = prefs.getBoolean(DOWNLOAD_VIDEO_ON_4G_KEY, false);
        }
        return instance;
    }

    public boolean isDownloadVideoOn4G() {
        return downloadVideoOn4G;
    }

    private static final String DOWNLOAD_VIDEO_ON_4G_KEY = "DOWNLOAD_VIDEO_ON_4G_KEY";

}

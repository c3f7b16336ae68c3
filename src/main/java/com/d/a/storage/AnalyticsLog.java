package com.d.a.storage;

import android.util.Log;

/**
 * 统计 SDK 的调试日志。
 */
public class AnalyticsLog {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}

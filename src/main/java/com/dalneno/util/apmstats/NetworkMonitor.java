package com.dalneno.util.apmstats;

import android.content.Context;
import android.util.Log;

/**
 * 网络请求性能统计：每次请求的主机、路径、耗时、长度和错误码，带上 appKey 和用户写入日志。
 */
public class NetworkMonitor {

    private static int appKey;
    private static String userId;

    public static void initStats(Context context, int appKey, String userId) {
        NetworkMonitor.appKey = appKey;
        NetworkMonitor.userId = userId;
    }

    public static void reportEvent(Context context, NetEvent event) {
        Log.d("apmstats", "appKey=" + appKey + " uid=" + userId + " host=" + event.host + " path=" + event.path
                + " ip=" + event.serverIP + " error=" + event.errorCode + " result=" + event.resultCode
                + " connect=" + event.connectInterval + "ms trans=" + event.transInterval
                + " req=" + event.requestLength + " resp=" + event.responseLength + " net=" + event.netMode
                + " at=" + event.requestTime + " ver=" + event.divideVersion + " country=" + event.countryCode);
    }

    public static class NetEvent {
        public int connectInterval;
        public long responseLength;
        public long requestTime;
        public String resultCode;
        public String host;
        public String path;
        public String serverIP;
        public long requestLength;
        public int errorCode;
        public int netMode;
        public int transInterval;
        public String divideVersion;
        public String countryCode;
    }
}

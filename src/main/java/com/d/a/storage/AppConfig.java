package com.d.a.storage;

import android.content.Context;

/**
 * 统计 SDK 的运行设置：应用 Context、渠道与机型、默认渠道、用户 id，以及登录记录是否按天去重。
 */
public class AppConfig {

    public static Context context;

    public static ChannelInfo channelInfo = new ChannelInfo();

    public static String defaultChannel;

    public static String uid;

    public static boolean dedupLogins;

    /** 渠道号和机型；为空时取默认渠道和系统机型。 */
    public static class ChannelInfo {
        public String channel;
        public String model;

        public String getChannel() {
            return channel;
        }

        public String getModel() {
            return model;
        }
    }
}

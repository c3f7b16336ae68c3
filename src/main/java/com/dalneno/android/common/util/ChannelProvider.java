package com.dalneno.android.common.util;

import android.content.Context;

import com.d.a.storage.ChannelIdReader;

/**
 * 渠道号：取自 assets/NdChannelId.xml（或保存的 channel.ini）。
 */
public class ChannelProvider {

    public static final ChannelProvider instance = new ChannelProvider();

    public String getChannel(Context context) {
        return ChannelIdReader.getChannelId(context);
    }
}

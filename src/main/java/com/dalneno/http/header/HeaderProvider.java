/*
 * Contract for header builders: fillHeaders fills a map from the context and body text, and
 * getHeaders exposes that map to the request builder.
 */
package com.dalneno.http.header;

import android.content.Context;

import com.dalneno.http.net.NetUtil;

import java.util.HashMap;

/**
 * 头协议接口
 */

public interface HeaderProvider {

    String PROTOCOL_V1 = NetUtil.urlEncode("1.0");
    String PROTOCOL_V2 = NetUtil.urlEncode("2.0");
    String PROTOCOL_V3 = NetUtil.urlEncode("3.0");
    String PROTOCOL_VERSION = PROTOCOL_V1;

    HashMap<String, String> getHeaders();

    void fillHeaders(Context context, String params);
}

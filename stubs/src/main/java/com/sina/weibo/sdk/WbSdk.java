/*
 * Stands in for the Weibo SDK (com.sina.weibo.sdk 4.x), which no registry serves:
 * keeps the app's Weibo configuration.
 */
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
    private static AuthInfo sAuthInfo;

    public static void install(Context context, AuthInfo authInfo) {
        sAuthInfo = authInfo;
    }
}

/*
 * Stands in for the Weibo SDK (com.sina.weibo.sdk 4.x), which no registry serves:
 * the app key, redirect URL and scopes the app signs in with.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    private final String mAppKey;
    private final String mRedirectUrl;
    private final String mScope;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        mAppKey = appKey;
        mRedirectUrl = redirectUrl;
        mScope = scope;
    }
}

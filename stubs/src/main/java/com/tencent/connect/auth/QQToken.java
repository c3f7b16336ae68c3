/*
 * Stands in for the QQ SDK (Tencent open SDK), which no registry serves:
 * the app id (and, once signed in, the session) the APIs act for. No sign-in ever completes
 * here, so it only carries the app id.
 */
package com.tencent.connect.auth;

public class QQToken {
    private final String mAppId;

    public QQToken(String appId) {
        mAppId = appId;
    }

    public String getAppId() {
        return mAppId;
    }
}

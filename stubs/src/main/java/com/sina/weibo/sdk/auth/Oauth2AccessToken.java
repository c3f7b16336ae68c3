/*
 * Stands in for the Weibo SDK (com.sina.weibo.sdk 4.x), which no registry serves:
 * the token of a completed sign-in (none completes here).
 */
package com.sina.weibo.sdk.auth;

public class Oauth2AccessToken {
    private final String mUid;
    private final String mToken;

    public Oauth2AccessToken(String uid, String token) {
        mUid = uid;
        mToken = token;
    }

    public String getUid() {
        return mUid;
    }

    public String getToken() {
        return mToken;
    }
}

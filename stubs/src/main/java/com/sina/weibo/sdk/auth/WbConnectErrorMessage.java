/*
 * Stands in for the Weibo SDK (com.sina.weibo.sdk 4.x), which no registry serves:
 * why a sign-in failed.
 */
package com.sina.weibo.sdk.auth;

public class WbConnectErrorMessage {
    private final String mErrorCode;
    private final String mErrorMessage;

    public WbConnectErrorMessage(String errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}

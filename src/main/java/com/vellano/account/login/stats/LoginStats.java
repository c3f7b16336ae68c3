package com.vellano.account.login.stats;

import android.content.Context;
import android.util.Log;

/**
 * 登录页打开和登录结果的统计。
 */
public class LoginStats {
    private static final String TAG = "LoginStats";

    public static void onLoginPageCreated(Context context) {
        Log.d(TAG, "login page");
    }

    /**
     * @param loginCode 0 成功，1 失败
     * @param resultCode 服务器结果码
     */
    public static void report(Context context, int loginCode, int resultCode) {
        Log.d(TAG, "login " + loginCode + " " + resultCode);
    }
}

/*
 * Stands in for the QQ SDK (Tencent open SDK), which no registry serves:
 * the entry point. Sign-in and publishing go to the QQ app, which this stand-in can't reach: the
 * listener hears "not installed" when QQ is absent, else a cancel, as after backing out of QQ. No
 * session is ever opened.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.BaseApi;

public class Tencent {
    private final QQToken mToken;
    private final AuthAgent mAgent;

    private Tencent(String appId, Context context) {
        mToken = new QQToken(appId);
        mAgent = new AuthAgent(context.getApplicationContext(), mToken);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    /** Hands a result of the QQ screens to listener; none is ever started here, so none is handled. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public QQToken getQQToken() {
        return mToken;
    }

    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isSessionValid() {
        return false;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        mAgent.answer(listener);
        return 0;
    }

    public void logout(Context context) {
    }

    public void handleLoginData(Intent data, IUiListener listener) {
        mAgent.answer(listener);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        mAgent.answer(listener);
    }

    private static class AuthAgent extends BaseApi {
        AuthAgent(Context context, QQToken token) {
            super(context, token);
        }

        void answer(IUiListener listener) {
            answerWithoutQQ(listener);
        }
    }
}

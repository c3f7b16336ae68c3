/*
 * Stands in for the Weibo SDK (com.sina.weibo.sdk 4.x), which no registry serves:
 * sign-in. It goes to the Weibo app, which this stand-in can't reach: the listener hears "not
 * installed" when Weibo is absent, else a cancel, as after backing out of Weibo.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

public class SsoHandler {
    private final Activity mActivity;

    public SsoHandler(Activity activity) {
        mActivity = activity;
    }

    public void authorize(final WbAuthListener listener) {
        boolean installed;
        try {
            mActivity.getPackageManager().getPackageInfo("com.sina.weibo", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        final boolean weiboInstalled = installed;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (weiboInstalled) {
                    listener.cancel();
                } else {
                    listener.onFailure(new WbConnectErrorMessage("-1", "微博未安装"));
                }
            }
        });
    }

    /** Hands a result of the Weibo screens on; none is ever started here, so there is none. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}

/*
 * Stands in for the QQ SDK (Tencent open SDK), which no registry serves:
 * the base of its share APIs. The requests go to the QQ app, which this stand-in can't reach: the
 * listener hears "not installed" when QQ is absent, else a cancel, as after backing out of QQ.
 */
package com.tencent.connect.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public abstract class BaseApi {
    protected final Context mContext;
    protected final QQToken mToken;

    protected BaseApi(Context context, QQToken token) {
        mContext = context;
        mToken = token;
    }

    protected void answerWithoutQQ(final IUiListener listener) {
        if (listener == null) {
            return;
        }
        boolean installed;
        try {
            mContext.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        final boolean qqInstalled = installed;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (qqInstalled) {
                    listener.onCancel();
                } else {
                    listener.onError(new UiError(-1, "QQ未安装", null));
                }
            }
        });
    }
}

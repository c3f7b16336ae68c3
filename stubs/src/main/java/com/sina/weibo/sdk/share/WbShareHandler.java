/*
 * Stands in for the Weibo SDK (com.sina.weibo.sdk 4.x), which no registry serves:
 * sharing. The message goes to the Weibo app, which this stand-in can't reach: the sharing
 * activity gets its answer back as a new Intent (for doResultIntent), a cancel when Weibo is
 * present, as after backing out of Weibo, else a failure.
 */
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    private static final String RESP_ERRCODE = "_weibo_resp_errcode";
    private static final int ERR_OK = 0;
    private static final int ERR_CANCEL = 1;
    private static final int ERR_FAILED = 2;

    private final Activity mActivity;

    public WbShareHandler(Activity activity) {
        mActivity = activity;
    }

    public boolean registerApp() {
        return true;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        final int errCode = WbSdk.isWbInstall(mActivity) ? ERR_CANCEL : ERR_FAILED;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent answer = new Intent(mActivity, mActivity.getClass());
                answer.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                answer.putExtra(RESP_ERRCODE, errCode);
                mActivity.startActivity(answer);
            }
        });
    }

    public void doResultIntent(Intent intent, WbShareCallback callback) {
        switch (intent.getIntExtra(RESP_ERRCODE, -1)) {
            case ERR_OK:
                callback.onWbShareSuccess();
                break;
            case ERR_CANCEL:
                callback.onWbShareCancel();
                break;
            case ERR_FAILED:
                callback.onWbShareFail();
                break;
        }
    }
}

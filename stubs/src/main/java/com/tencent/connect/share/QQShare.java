/*
 * Stands in for the QQ SDK (Tencent open SDK), which no registry serves:
 * sharing to a QQ friend (see BaseApi for how it answers).
 */
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.BaseApi;
import com.tencent.tauth.IUiListener;

public class QQShare extends BaseApi {
    public QQShare(Context context, QQToken token) {
        super(context, token);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        answerWithoutQQ(listener);
    }
}

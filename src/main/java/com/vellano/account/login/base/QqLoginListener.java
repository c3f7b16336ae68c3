package com.vellano.account.login.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.widget.Toast;

import com.dalneno.executor.TaskExecutor;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.vellano.account.login.api.AccountLogin;

import org.json.JSONObject;

/**
 * QQ 授权结果：成功后用 openid 和 access_token 登录账号服务器。
 */
public class QqLoginListener implements IUiListener {
    private final Activity activity;
    private final Handler handler;
    private final ProgressDialog dialog;

    public QqLoginListener(Activity activity, Handler handler, ProgressDialog dialog) {
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
    }

    @Override
    public void onComplete(Object response) {
        if (!(response instanceof JSONObject)) {
            return;
        }
        final JSONObject qq = (JSONObject) response;
        TaskExecutor.executeConcurrently(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject info = new JSONObject();
                    info.put("openid", qq.optString("openid"));
                    info.put("access_token", qq.optString("access_token"));
                    AccountLogin.loginWithAccount(activity, handler, dialog, info, 3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onError(UiError error) {
        Toast.makeText(activity, error.errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel() {
    }
}

package com.vellano.account.login.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.widget.Toast;

import com.dalneno.executor.TaskExecutor;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.vellano.account.login.api.AccountLogin;

import org.json.JSONObject;

/**
 * 微博授权结果：成功后用 uid 和 access_token 登录账号服务器。
 */
public class WeiboLoginListener implements WbAuthListener {
    private final Activity activity;
    private final Handler handler;
    private final ProgressDialog dialog;

    public WeiboLoginListener(Activity activity, Handler handler, ProgressDialog dialog) {
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
    }

    @Override
    public void onSuccess(final Oauth2AccessToken token) {
        TaskExecutor.executeConcurrently(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject info = new JSONObject();
                    info.put("uid", token.getUid());
                    info.put("access_token", token.getToken());
                    AccountLogin.loginWithAccount(activity, handler, dialog, info, 4);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void cancel() {
    }

    @Override
    public void onFailure(WbConnectErrorMessage errorMessage) {
        Toast.makeText(activity, errorMessage.getErrorMessage(), Toast.LENGTH_SHORT).show();
    }
}

package com.vellano.account.login.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dalneno.executor.TaskExecutor;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.vellano.account.login.AccountManager;
import com.vellano.account.login.api.AccountLogin;
import com.vellano.account.login.config.LoginConfig;

import org.json.JSONObject;

/**
 * 微信回调页的基类：授权成功后用微信返回的 code 登录账号服务器。
 */
public class WeChatLoginActivity extends Activity implements IWXAPIEventHandler {
    /** 与 ThirdPartyLogin.loginWeChat 发出的 state 相同 */
    protected String authState = "dian91_login";
    protected IWXAPI api;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, LoginConfig.wxAppId, true);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.errCode != BaseResp.ErrCode.ERR_OK || !(resp instanceof SendAuth.Resp)
                || !authState.equals(((SendAuth.Resp) resp).state)) {
            finish();
            return;
        }
        final String code = ((SendAuth.Resp) resp).code;
        final ProgressDialog dialog = AccountManager.getInstance().createProgressDialog(this);
        TaskExecutor.executeConcurrently(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject info = new JSONObject();
                    info.put("code", code);
                    AccountLogin.loginWithAccount(WeChatLoginActivity.this, handler, dialog, info, 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

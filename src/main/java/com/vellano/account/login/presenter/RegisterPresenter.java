package com.vellano.account.login.presenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.dalneno.e.http.ApiResponse;
import com.dalneno.executor.TaskExecutor;
import com.vellano.account.login.api.AccountApi;
import com.vellano.account.login.api.AccountLogin;
import com.vellano.account.login.callback.LoginViewCallback;

/**
 * 注册/绑定页面的请求：在后台线程调用 AccountApi / AccountLogin，结果交给页面。
 */
public class RegisterPresenter {
    private final LoginViewCallback view;

    public RegisterPresenter(LoginViewCallback view) {
        this.view = view;
    }

    /**
     * 发送短信验证码（调用方已在后台线程）
     */
    public void sendCheckCode(Context context, String phone) {
        try {
            ApiResponse response = AccountApi.requestSmsCode(context, phone);
            if (response.isSuccess()) {
                view.showToast(phone, true);
            } else {
                view.showError(response.getContent());
            }
        } catch (Exception e) {
            e.printStackTrace();
            view.showError(e.getMessage());
        }
    }

    /**
     * 注册
     */
    public void register(final Activity activity, final Handler handler, final String phone,
            final String password, final String code) {
        TaskExecutor.executeConcurrently(new Runnable() {
            @Override
            public void run() {
                AccountApi.loginByPhone(activity, handler, phone, password, code, true);
            }
        });
    }

    /**
     * 重置密码
     */
    public void resetPassword(final Activity activity, final Handler handler, final String phone,
            final String password, final String code) {
        TaskExecutor.executeConcurrently(new Runnable() {
            @Override
            public void run() {
                AccountApi.resetPassword(activity, handler, phone, password, code);
            }
        });
    }

    /**
     * 已登录用户绑定手机号
     */
    public void submitCheckCode(final Activity activity, final Handler handler, final String phone,
            final String code) {
        TaskExecutor.executeConcurrently(new Runnable() {
            @Override
            public void run() {
                AccountApi.bindPhone(activity, handler, phone, code);
            }
        });
    }

    /**
     * 第三方新用户绑定手机号并注册
     */
    public void bindPhoneNumber(final Handler handler, final String registerToken, final String phone,
            final String code) {
        final Activity activity = (Activity) view;
        TaskExecutor.executeConcurrently(new Runnable() {
            @Override
            public void run() {
                try {
                    ApiResponse response = AccountApi.registerByPhone(activity, registerToken, phone, code);
                    if (response.isSuccess()) {
                        AccountLogin.afterLogin(activity, handler, null);
                        return;
                    }
                    view.showError(response.getContent());
                } catch (Exception e) {
                    e.printStackTrace();
                    view.showError(e.getMessage());
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.showProgress();
                    }
                });
            }
        });
    }

    /**
     * 游客绑定手机号
     */
    public void bindMobile(final Activity activity, final Handler handler, final ProgressDialog dialog,
            final String phone, final String code, final String password) {
        TaskExecutor.executeConcurrently(new Runnable() {
            @Override
            public void run() {
                AccountLogin.registerByPhone(activity, handler, dialog, phone, code, password);
            }
        });
    }
}

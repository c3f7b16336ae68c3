package com.vellano.account.login.callback;

/**
 * 注册/绑定页面接收 RegisterPresenter 的结果。
 */
public interface LoginViewCallback {
    /** 验证码发送结果 */
    void showToast(String phone, boolean success);

    void showError(String message);

    void showProgress();
}

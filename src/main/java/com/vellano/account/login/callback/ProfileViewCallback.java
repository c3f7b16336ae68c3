package com.vellano.account.login.callback;

import android.graphics.Bitmap;

/**
 * 完善资料页面接收 UserInfoPresenter 的结果。
 */
public interface ProfileViewCallback {
    void onAvatarLoaded(String avatarPath, Bitmap avatar);

    void onUserLoaded(long userId, String userName, int gender, Bitmap avatar);

    void onReady();

    void onFinished();
}

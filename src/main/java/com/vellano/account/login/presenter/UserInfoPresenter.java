package com.vellano.account.login.presenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.FileInputStream;

import com.dalneno.executor.TaskExecutor;
import com.vellano.account.login.AccountManager;
import com.vellano.account.login.api.AccountApi;
import com.vellano.account.login.api.AccountLogin;
import com.vellano.account.login.callback.ProfileViewCallback;
import com.vellano.account.login.model.UserInfo;

/**
 * 完善资料页面的请求：读取用户、读取裁剪后的头像、提交头像昵称性别或跳过，都在后台线程。
 */
public class UserInfoPresenter {
    private final ProfileViewCallback view;

    public UserInfoPresenter(ProfileViewCallback view) {
        this.view = view;
    }

    public void loadUserInfo(final Context context) {
        TaskExecutor.executeConcurrently(new Runnable() {
            @Override
            public void run() {
                AccountApi.refreshUserInfo(context);
                UserInfo user = AccountManager.getInstance().getSession();
                if (user != null) {
                    view.onUserLoaded(user.userId, user.nickname, user.sex, user.avatarBitmap);
                }
            }
        });
    }

    public void loadAvatar(final Handler handler, final String path) {
        TaskExecutor.executeConcurrently(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(path);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.onAvatarLoaded(path, bitmap);
                    }
                });
            }
        });
    }

    public void submitUserInfo(final Activity activity, final Handler handler, final ProgressDialog dialog,
            final String avatarPath, final String name, final int gender) {
        view.onReady();
        TaskExecutor.executeConcurrently(new Runnable() {
            @Override
            public void run() {
                String avatarUrl = null;
                UserInfo user = AccountManager.getInstance().getSession();
                if (!TextUtils.isEmpty(avatarPath) && user != null) {
                    Bitmap bitmap = decode(avatarPath);
                    if (bitmap != null) {
                        avatarUrl = AccountApi.uploadAvatar(activity, bitmap, user.userId);
                    }
                }
                final String error = AccountApi.updateAvatarAndNickname(activity, handler, dialog, avatarUrl, name, gender);
                if (error != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                view.onFinished();
            }
        });
    }

    public void skip(final Handler handler, final ProgressDialog dialog) {
        final Activity activity = (Activity) view;
        TaskExecutor.executeConcurrently(new Runnable() {
            @Override
            public void run() {
                AccountLogin.afterLogin(activity, handler, dialog);
            }
        });
    }

    private static Bitmap decode(String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

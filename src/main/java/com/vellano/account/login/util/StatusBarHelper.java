package com.vellano.account.login.util;

import android.app.Activity;
import android.view.WindowManager;

public class StatusBarHelper {
    /**
     * 透明状态栏
     */
    public static void applyTranslucentStatus(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}

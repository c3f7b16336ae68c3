/*
 * Shows an explanation dialog before the runtime permission prompt and starts the request once the
 * user has ticked the agree box. The constructor builds the dialog and a DefaultPermissionRequest
 * for the same activity. Both the next button and the back key go through onAgreeClicked, which
 * either shows a hint or dismisses the dialog and calls request(). show() records in ConfigPrefs
 * that the dialog has appeared, and hasBeenShown reads that flag.
 */
package com.dalneno.android.wefun.permission;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dalneno.android.common.config.prefs.ConfigPrefs;
import com.dalneno.android.common.util.DisplayUtil;
import com.dalneno.android.wefun.R;

/**
 * 权限说明Dialog
 */
public class PermissionExplanationDialog {

    private Context context;
    private CheckBox agreeCheckBox;
    private Dialog dialog;
    private BasePermissionRequest permissionRequest;


    public PermissionExplanationDialog(final Activity context) {
        this.context = context;
        // The content is 85% of the screen width and wraps its height; on a 1080 px wide screen it
        // is 918 px wide.
        int width = (int) (DisplayUtil.getScreenWidth(context) * 0.85F);
        final View mContentView = View.inflate(context, R.layout.view_permission_explanation, null);
        FrameLayout.LayoutParams contentViewLP = new FrameLayout.LayoutParams(
                width, FrameLayout.LayoutParams.WRAP_CONTENT);

        permissionRequest = new DefaultPermissionRequest(context);

        dialog = new Dialog(context, R.style.CommonDialog);
        dialog.setContentView(mContentView, contentViewLP);

        dialog.getWindow().setWindowAnimations(R.style.DialogAnimationStyle);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        agreeCheckBox = (CheckBox) (dialog.findViewById(R.id.checkbox_agree));

        dialog
                .findViewById(R.id.tvNext)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAgreeClicked(context);
                    }
                });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is consumed on key down and sent through the same check as the next button.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        onAgreeClicked(context);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public void onAgreeClicked(Context context) {
        if (!agreeCheckBox.isChecked()) {
            Toast.makeText(context, R.string.permission_launch_unchecked_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog closes before request() opens any rationale, settings dialog or system
        // prompt.
        dialog.dismiss();
        permissionRequest.request();
    }


    public void show() {
        dialog.show();
        // The flag is set when the dialog is shown, not when the user agrees, so hasBeenShown
        // returns true even if the box was never ticked.
        ConfigPrefs.getInstance(context.getApplicationContext()).getPreferences().edit().putBoolean("permission_explanation_show", true).apply();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * 判断该Dialog是否显示过
     *
     * @return true: 已经显示过；false：未显示
     */
    public boolean hasBeenShown() {
        return ConfigPrefs.getInstance(context.getApplicationContext()).getPreferences().getBoolean("permission_explanation_show", false);
    }
}

/*
 * Adds app-specific actions to the base handling, tried only when the base execute reports nothing
 * handled. It opens post details for resourceId, accepts the topic action without navigating, and
 * routes function strings with the app's own scheme through UriRouter as a VIEW intent limited to
 * this package. isInternal adds the same three cases to the base checks.
 */
package com.dalneno.android.wefun.action;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.dalneno.android.common.util.IntentUtils;
import com.dalneno.android.wefun.AppApplication;
import com.dalneno.android.wefun.module.my.presenter.IntentRouter;
import com.dalneno.android.wefun.module.post.activity.PostDetailsActivity;
import com.dalneno.android.wefun.uri.UriRouter;

public class WefunActionHandler extends ActionHandler {

    public WefunActionHandler(String u) {
        super(u);
    }

    @Override
    public boolean execute() {

        // Base actions take priority; any of them that succeeds ends the method here.
        boolean executed = super.execute();

        if (executed) {
            return executed;
        }

        // wefun 内部跳转
        if (IntentRouter.Companion.getDetailAction().equals(function)) {
            executed = true;
            try {
                Intent intent = new Intent(AppApplication.Companion.getInstance().getApplicationContext(), PostDetailsActivity.class);
                // resourceId is 0 when the action had no "resid" value.
                intent.putExtra("key_post_id", resourceId);
                IntentUtils.startActivitySafely(AppApplication.Companion.getInstance().getApplicationContext(), intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (IntentRouter.Companion.getTopicAction().equals(function)) {
            // Marked as handled without starting anything.
            executed = true;
        } else if (!TextUtils.isEmpty(function) && function.startsWith("wefun2019://")) {//wefun内部链接
            executed = true;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(function);
            intent.setData(uri);
            // Restricts the VIEW intent to this application's own package.
            intent.setPackage(AppApplication.Companion.getInstance().getApplicationContext().getPackageName());
            UriRouter.route(AppApplication.Companion.getInstance().getApplicationContext(), intent);
        }

        return executed;
    }

    @Override
    public boolean isInternal() {

        boolean internal = super.isInternal();

        if (internal) {
            return true;
        }

        if (IntentRouter.Companion.getDetailAction().equals(function)) {
            return true;
        } else if (IntentRouter.Companion.getTopicAction().equals(function)) {
            return true;
        } else if (!TextUtils.isEmpty(function) && function.startsWith("wefun2019://")) {
            return true;
        }

        return false;
    }

}

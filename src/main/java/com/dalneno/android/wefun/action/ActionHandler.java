/*
 * Parses an action description and carries it out by opening a web page, launching an app or
 * viewing a link. The constructor expects a one-element JSON array whose object holds an "action"
 * object; if parsing fails, the raw string becomes both function and url. execute tries, in order,
 * the message-web action, the open-app action, a view link from payload.tag and a function
 * starting with http. isInternal checks the first, second and last of these. payload is a public
 * field the constructor does not fill, so callers assign it before the fallback and view paths use
 * it.
 */
package com.dalneno.android.wefun.action;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ixretra.core.AdManager;
import com.dalneno.android.common.advert.AdBrowserLauncher;
import com.dalneno.android.common.util.EmptyUtils;
import com.dalneno.android.common.util.IntentUtils;
import com.dalneno.android.common.util.PackageUtils;
import com.dalneno.android.wefun.AppApplication;
import com.dalneno.android.wefun.module.my.presenter.IntentRouter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionHandler {

    public String function;
    public String packageName;
    public String intentUri;
    public String downloadUrl;
    public String url;
    public AdManager.AdInfo payload;
    public long resourceId;
    public long topicId;


    public ActionHandler(String u) {

        try {
            JSONArray jsonArray = new JSONArray(u);
            // Any other array length leaves the strings null and the ids 0.
            if (jsonArray.length() == 1) {

                JSONObject jsonObject = jsonArray.getJSONObject(0);
                JSONObject action = jsonObject.optJSONObject("action");
                // A missing "action" key leaves action null, and the resulting
                // NullPointerException lands in the catch below.
                function = action.optString("func");
                packageName = action.optString("pkg");
                intentUri = action.optString("intent");
                downloadUrl = action.optString("downloadurl");
                url = action.optString("url");
                resourceId = action.optLong("resid");
                topicId = action.optLong("topicid");
            }

        } catch (Exception e) {
            function = u;
            url = u;
            e.printStackTrace();
        }

    }

    public boolean isHttpUrl() {

        // Any non-empty function beginning with "http", for example an http or https address,
        // counts as a web link.
        return !TextUtils.isEmpty(function) && (function.startsWith("http") || function.startsWith("https"));
    }

    public boolean isInternal() {
        if (IntentRouter.Companion.getMessageWebAction().equals(function)) {
            return true;
        } else if (IntentRouter.Companion.getAdOpenAppAction().equals(function)) {
            return true;
        } else if (isHttpUrl()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only once the start call has been made; it returns false when the package is
     * not installed, when the parsed intent names a component in another package, or on an
     * exception.
     */
    private boolean launchApp(String pkgName) {
        if (PackageUtils.isPackageInstalled(AppApplication.Companion.getInstance().getApplicationContext(), pkgName)) {
            Intent intent = null;
            try {

                if (TextUtils.isEmpty(intentUri)) {
                    intent = AppApplication.Companion.getInstance().getApplicationContext().getPackageManager().getLaunchIntentForPackage(pkgName);
                } else {
                    intent = Intent.parseUri(intentUri, 0);
                    // Clearing the selector, pinning the package and stripping the URI grant flags
                    // keep the parsed intent aimed at pkgName alone, without granting URI access.
                    intent.setSelector(null);
                    ComponentName component = intent.getComponent();
                    if (component != null && !pkgName.equals(component.getPackageName())) {
                        return false;
                    }
                    intent.setPackage(pkgName);
                    intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                }

                IntentUtils.startActivitySafely(AppApplication.Companion.getInstance().getApplicationContext(), intent);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }


    /**
     * If the payload names a package in extraData, that app is tried first; without one, or if the
     * launch fails, url opens in the ad browser.
     */
    private void openFallback() {

        if (payload != null && !TextUtils.isEmpty(payload.extraData)) {

            if (!launchApp(payload.extraData)) {
                AdBrowserLauncher.open(AppApplication.Companion.getInstance().getApplicationContext(), url, payload);
            }
        } else {
            AdBrowserLauncher.open(AppApplication.Companion.getInstance().getApplicationContext(), url, payload);
        }
    }

    public boolean execute() {

        boolean executed = false;

        if (IntentRouter.Companion.getMessageWebAction().equals(function)) {
            executed = true;
            openFallback();
        } else if (IntentRouter.Companion.getAdOpenAppAction().equals(function)) {
            // 仅在应用未能启动、改为打开下载链接时视为已处理
            if (!launchApp(packageName)) {
                // A successful launch leaves executed false, so WefunActionHandler goes on to test
                // its own actions.
                AdBrowserLauncher.open(AppApplication.Companion.getInstance().getApplicationContext(), downloadUrl, payload);
                executed = true;
            }
        } else if (hasViewUrl()) {

            // Starts the view intent when some activity resolves it; otherwise it opens url in the
            // ad browser, and both cases count as handled.
            if (canResolveView()) {
                IntentUtils.startActivitySafely(AppApplication.Companion.getInstance().getApplicationContext(), buildViewIntent());
                executed = true;
            } else {
                AdBrowserLauncher.open(AppApplication.Companion.getInstance().getApplicationContext(), url, payload);
                executed = true;
            }
        } else if (isHttpUrl()) {
            executed = true;
            openFallback();
        } else {
            executed = false;
        }

        return executed;
    }

    private Intent buildViewIntent() {
        // Uses payload.tag as the URI; NEW_TASK is needed to start from the application context,
        // and CLEAR_TASK makes the target start in a fresh task.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payload.tag));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private boolean canResolveView() {
        // Queries with the same intent that execute starts, so the check and the launch agree.
        return EmptyUtils.isNotEmpty(AppApplication.Companion.getInstance().getApplicationContext().getPackageManager()
                .queryIntentActivities(buildViewIntent(), 0));
    }

    public boolean hasViewUrl() {
        return payload != null && !TextUtils.isEmpty(payload.tag);
    }


}

/*
 * Starts activities from any Context: it opens a web link in a viewer app or launches a given
 * intent, and reports failures instead of throwing.
 */
package com.dalneno.android.common.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.dalneno.android.common.R;

public class IntentUtils {

	/**
     * 使用手机浏览器打开链接
     */
	public static void openUrl(Context context, String url) {
		try {
			if (url != null && !url.startsWith("http://")
					&& !url.startsWith("https://")) {
				url = "http://" + url;
			}
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			// NEW_TASK lets a non-Activity Context such as an Application start the activity.
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
    public static void startActivitySafely(Context context, Intent intent) {
        if (context == null || intent == null)
            return;

        // The flag is added to the caller's Intent object itself. A missing handler and a
        // permission refusal both show the same activity_not_found toast.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (SecurityException e) {
            Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
}

/*
 * Starts ContentActivity for an ad URL. The ad, when present, travels as JSON under the "ad" key
 * that AdBrowserView reads. FLAG_ACTIVITY_NEW_TASK is needed because AdBrowserLauncher passes an
 * application context rather than an Activity.
 */
package com.dalneno.android.common.advert;

import android.content.Context;
import android.content.Intent;

import com.ixretra.core.AdManager;
import com.ixretra.core.AdManager.AdInfo;
import com.dalneno.android.common.activity.ContentActivity;
import com.dalneno.android.common.util.IntentUtils;

public class DefaultOpener implements AdBrowserLauncher.Opener {

	@Override
	public void launch(Context context, String url, AdInfo adInfo) {
		final Intent intent = new Intent(context, ContentActivity.class);
		intent.putExtra("url", url);
		if (adInfo != null) {
			intent.putExtra("ad", AdManager.toJson(adInfo));
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		IntentUtils.startActivitySafely(context, intent);
	}
}

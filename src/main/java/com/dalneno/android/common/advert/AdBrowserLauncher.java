/*
 * Opens an advertising URL through a static Opener that is created lazily and defaults to
 * DefaultOpener on first use. The Opener is always given the application context, not the caller's
 * context.
 */
package com.dalneno.android.common.advert;

import android.content.Context;

import com.ixretra.core.AdManager.AdInfo;

/**
 * 广告启动
 * Advertising start
 *
 */
public class AdBrowserLauncher {

	public static void open(Context context, String url, AdInfo adInfo) {
		if (AdBrowserLauncher.launcher == null) {
			AdBrowserLauncher.launcher = new DefaultOpener();
		}
		launcher.launch(context.getApplicationContext(), url, adInfo);
	}

	private static Opener launcher;

	public interface Opener {
		void launch(Context context, String url, AdInfo adInfo);
	}
}

/*
 * Shows advertising pages in an in-app WebView, configured from an Intent's extras. load() must be
 * called after construction: it inflates the layout, reads the title, url and ad data, sets up the
 * WebView, wires the toolbar buttons and then loads the url. The top back button and the toolbar
 * back button lead to finishBrowsing once no WebView history remains. finishBrowsing starts any
 * pending static Intent and notifies the Callback. The titleSet flag lets a title from the Intent
 * win over the page's own title.
 */
package com.dalneno.android.common.advert;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixretra.core.AdManager;
import com.ixretra.core.AdManager.AdInfo;
import com.dalneno.android.common.AppResources;
import com.dalneno.android.common.util.IntentUtils;
import com.dalneno.android.common.util.DeviceInfo;

public class AdBrowserView extends FrameLayout implements View.OnClickListener {

	/**
	 * Set first from the parcelable extra, then replaced by the JSON "ad" extra when that is
	 * non-empty; the download listener reads it to choose a name.
	 */
	public AdInfo adItem = null;
	private String title;
	private String url;
	/**
	 * Once this is true, titles reported by the WebView no longer overwrite titleView, so an
	 * Intent-supplied title stays, and otherwise only the first page title is shown.
	 */
	private boolean titleSet = false;
	private WebView webView;
	private TextView titleView;
	private View waitLayout;
	private LinearLayout noNetworkLayout;
	private LinearLayout backButtonLayout;
	private LinearLayout forwardButtonLayout;
	private LinearLayout homeButtonLayout;
	private LinearLayout openBrowserLayout;

	private ImageView backIcon;
	private ImageView forwardIcon;
	private ImageView homeIcon;
	private ImageView openBrowserIcon;

	/**
	 * Shared by every instance; finishBrowsing starts it once and then clears it, so closing a
	 * second time does not launch it again.
	 */
	public static Intent pendingIntent = null;

	public AdBrowserView(Context context) {
		super(context);
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public void load(Intent intent) {
		// Inflation has to come first, because every findViewById below searches this inflated
		// layout.
		addView(LayoutInflater.from(getContext()).inflate(AppResources.layout.activity_advert_sdk_browser, null));

		title = intent.getStringExtra("title");
		url = intent.getStringExtra("url");
		adItem = (AdInfo) intent.getParcelableExtra("advertitem");

		final String adStr = intent.getStringExtra("ad");
		// An empty url only notifies the callback and does not return, so the rest of the setup
		// still runs.
		if (TextUtils.isEmpty(url) && callback != null) {
			callback.onClose();
		}
		// The JSON form overrides any parcelable ad read above.
		if (!TextUtils.isEmpty(adStr)) {
			adItem = AdManager.fromJson(adStr);
		}

		findViewById(AppResources.id.top_pannel_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finishBrowsing();
			}
		});

		titleView = (TextView) findViewById(AppResources.id.top_panel_title);
		if (!TextUtils.isEmpty(title)) {
			titleSet = true;
			titleView.setText(title);
		}

		noNetworkLayout = (LinearLayout) findViewById(AppResources.id.advert_sdk_browser_nonetwork);

		webView = (WebView) findViewById(AppResources.id.ad_webview);
		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setAllowFileAccess(true);
		setting.setAllowFileAccessFromFileURLs(false);
		setting.setAllowUniversalAccessFromFileURLs(false);
		setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		setting.setSupportZoom(true);
		setting.setBuiltInZoomControls(true);
		setting.setUseWideViewPort(true);
		setting.setSupportMultipleWindows(false);
		setting.setLoadWithOverviewMode(true);
		setting.setDatabaseEnabled(false);
		setting.setDomStorageEnabled(true);
		setting.setGeolocationEnabled(true);
		setting.setPluginState(WebSettings.PluginState.ON_DEMAND);
		setting.setRenderPriority(WebSettings.RenderPriority.HIGH);

		final ProgressBar progressBar = (ProgressBar) findViewById(AppResources.id.browser_web_progressbar);
		waitLayout = findViewById(AppResources.id.wait_layout);

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (progressBar != null) {
					// Any value below 100 shows and updates the bar. At 100 the bar hides and the
					// forward icon is refreshed, so the icon reflects history only once a page has
					// finished.
					if (newProgress != 100) {
						progressBar.setVisibility(View.VISIBLE);
						progressBar.setProgress(newProgress);
					} else {
						progressBar.setVisibility(View.GONE);
						if (null != forwardIcon) {
							if (webView.canGoForward()) {
								forwardIcon.setImageResource(AppResources.drawable.webview_right_button);
							} else {
								forwardIcon.setImageResource(AppResources.drawable.webview_right_button_unclick);
							}
						}

					}
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				// Accepts only a non-empty title, and only while no title has been set yet.
				if (!TextUtils.isEmpty(title) && !titleSet) {
					titleSet = true;
					titleView.setText(title);
				}
			}
		});

		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
					String mimetype, long contentLength) {
				// Downloads are handled only on Wi-Fi; on any other connection the request is
				// ignored.
				if (DeviceInfo.isWifiConnected(getContext())) {
					saveDownload(url);
				}
			}

			// Picks a name in this order: the ad's adTag, then the trimmed title text, then a
			// localized prefix plus the current time in milliseconds. An adTag equal to "null" in
			// any letter case counts as missing.
			private void saveDownload(String url) {
				String appName = null;

				if (adItem != null && !TextUtils.isEmpty(adItem.adTag)) {
					appName = adItem.adTag;
				}

				if (TextUtils.isEmpty(appName) || "null".equalsIgnoreCase(appName)) {
					if (titleView != null && !TextUtils.isEmpty(titleView.getText())) {
						appName = titleView.getText().toString().trim();
					} else {
						appName = getContext().getString(AppResources.string.from_web_page) + "_"
								+ System.currentTimeMillis();
					}
				}
			}
		});

		backButtonLayout = (LinearLayout) findViewById(AppResources.id.advert_sdk_browser_retreat);
		forwardButtonLayout = (LinearLayout) findViewById(AppResources.id.advert_sdk_browser_advance);
		homeButtonLayout = (LinearLayout) findViewById(AppResources.id.advert_sdk_browser_home);
		openBrowserLayout = (LinearLayout) findViewById(AppResources.id.advert_sdk_browser_open_browser);

		backIcon = (ImageView) findViewById(AppResources.id.advert_sdk_browser_retreat_image);
		forwardIcon = (ImageView) findViewById(AppResources.id.advert_sdk_browser_advance_image);
		homeIcon = (ImageView) findViewById(AppResources.id.advert_sdk_browser_home_image);
		openBrowserIcon = (ImageView) findViewById(AppResources.id.advert_sdk_browser_open_browser_image);

		backButtonLayout.setOnClickListener(this);
		forwardButtonLayout.setOnClickListener(this);
		homeButtonLayout.setOnClickListener(this);
		openBrowserLayout.setOnClickListener(this);

		webView.loadUrl(url);

	}

	private void finishBrowsing() {
		if (pendingIntent != null) {
			getContext().startActivity(pendingIntent);
			pendingIntent = null;
		}
		if (callback != null) {
			callback.onClose();
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// While no network is reported, every toolbar action is ignored, including back.
		if (!DeviceInfo.isNetworkAvailable(getContext())) {
			return;
		}
		if (id == backButtonLayout.getId()) {
			// Each branch first fires the icon's own click handling, then performs its navigation.
			backIcon.performClick();
			goBackOrClose();
		} else if (id == forwardButtonLayout.getId()) {
			forwardIcon.performClick();
			if (webView.canGoForward()) {
				webView.goForward();
			}
		} else if (id == homeButtonLayout.getId()) {
			homeIcon.performClick();
			// Home reloads the url taken from the Intent, not the current page.
			webView.loadUrl(url);
		} else if (id == openBrowserLayout.getId()) {
			openBrowserIcon.performClick();
			// Passes the current page's original URL, from before any redirects, to the external
			// opener.
			IntentUtils.openUrl(getContext(), webView.getOriginalUrl());
		}
	}

	/**
	 * Public, so a host can route a system back press here. It steps back through WebView history,
	 * and closes when none remains or when load has not created the WebView yet.
	 */
	public void goBackOrClose() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			finishBrowsing();
		}
	}

	/**
	 * Package-private and set through setCallback. It may be null, in which case closing only
	 * starts any pending Intent.
	 */
	Callback callback;

	public interface Callback {
		void onClose();
	}

}

/*
 * Shows a web page for the legal links on the login screen. The page URL comes from the "url"
 * extra and the header text from the "title" extra. The WebView is set up with JavaScript, DOM
 * storage, database and app cache, zoom controls and wide-viewport layout before the URL is
 * loaded. The back button closes the activity.
 */
package com.vellano.account.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.loginsdk.res.AppResourceIds.IdRes;
import com.loginsdk.res.AppResourceIds.LayoutIds;
import com.vellano.account.login.util.StatusBarHelper;

public class RegisterInfoActivity extends Activity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.register_info_factory);
		StatusBarHelper.applyTranslucentStatus(this);
		String url = getIntent().getStringExtra("url");
		String title = getIntent().getStringExtra("title");
		// Both extras are needed: a missing URL leaves nothing to show, and a missing title would
		// leave the header blank.
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(title)) {
			finish();
		}
		TextView titleTextView = (TextView) findViewById(IdRes.top_pannel_title);
		titleTextView.setText(title);
		WebView webView = (WebView) findViewById(IdRes.profile_webview);
		WebSettings webSettings = webView.getSettings();
		// JavaScript and DOM storage are enabled so that scripted pages render as they would in a
		// browser.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setGeolocationEnabled(true);
		// Long.MAX_VALUE sets no practical limit on the app cache size.
		webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
		webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});
		// With a WebViewClient set, links clicked in the page load inside this WebView instead of
		// being handed to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		findViewById(IdRes.top_pannel_back).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegisterInfoActivity.this.finish();
			}
		});
	}
	
}

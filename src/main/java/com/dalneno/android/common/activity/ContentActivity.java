/*
 * Shows an AdBrowserView as the whole screen, filled from the launching intent. Back presses go to
 * the view, and the view's onClose callback finishes the activity.
 */
package com.dalneno.android.common.activity;

import android.os.Bundle;

import com.dalneno.android.common.BaseActivity;
import com.dalneno.android.common.advert.AdBrowserView;

public class ContentActivity extends BaseActivity implements AdBrowserView.Callback {

	AdBrowserView contentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentView = new AdBrowserView(this);
		setContentView(contentView);
		contentView.load(getIntent());
		contentView.setCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// The default back handling is not called; the view decides whether to step back or close.
		contentView.goBackOrClose();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClose() {
		finish();
	}
}

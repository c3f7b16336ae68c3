/*
 * Main login screen. It pre-fills saved credentials, shows or hides the third-party login buttons
 * and legal links according to LoginConfig, and sends every click to one onClick switch. Account
 * login runs on a TaskExecutor background task. That task shares the activity's handler and
 * progressDialog with the AccountLogin and ThirdPartyLogin helpers. onResume closes the screen
 * once the user is logged in, or if LoginConfig is not initialized. onDestroy clears
 * AccountLogin's callback.
 */
package com.vellano.account.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loginsdk.res.AppResourceIds;
import com.vellano.account.login.api.AccountLogin;
import com.vellano.account.login.api.LoginSession;
import com.vellano.account.login.api.ThirdPartyLogin;
import com.vellano.account.login.config.LoginConfig;
import com.vellano.account.login.stats.LoginStats;
import com.vellano.account.login.util.StatusBarHelper;
import com.dalneno.executor.DeviceInfo;
import com.dalneno.executor.TaskExecutor;

/**
 * 登录主界面
 */

public class MainActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Created in initViews and handed to both login helpers, so it must exist before initLoginSdk
	 * or any login click runs.
	 */
	public ProgressDialog progressDialog;
	
	private EditText userNameInput;
	private EditText passwordInput;
	private View agreementContainer;
	/**
	 * Created when the activity is constructed and reused by every login call, including the one
	 * started from the background task in loginWithCredentials.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResourceIds.LayoutIds.main_activty);
		StatusBarHelper.applyTranslucentStatus(this);
		// The order matters: bindListeners attaches watchers to the inputs found in initViews, and
		// initLoginSdk passes the progressDialog that initViews creates.
		initViews();
		bindListeners();
		initLoginSdk();
		LoginStats.onLoginPageCreated(this);
	}
	
	private void initViews() {
		progressDialog = AccountManager.getInstance().createProgressDialog(this);
		progressDialog.setMessage(getString(AppResourceIds.StringIds.account_login_loading));
		progressDialog.setCancelable(true);
		agreementContainer = findViewById(AppResourceIds.IdRes.user_agreement_container);
		userNameInput = (EditText) findViewById(AppResourceIds.IdRes.input_user_name);
		passwordInput = (EditText) findViewById(AppResourceIds.IdRes.input_password);
		// Pre-fills the fields with the phone number and password stored by LoginSession; empty
		// stored values leave the fields and their hints untouched.
		String userName = LoginSession.getPhoneNumber(this);
		String password = LoginSession.getPhoneNumberPassword(this);
		if (!TextUtils.isEmpty(userName)) {
			userNameInput.setText(userName);
		}
		if (!TextUtils.isEmpty(password)) {
			passwordInput.setText(password);
		}
		// The agreement link is shown only when a service URL is configured; otherwise it keeps
		// its layout visibility.
		if (!TextUtils.isEmpty(LoginConfig.loginServiceUrl)) {
			agreementContainer.setVisibility(View.VISIBLE);
		}
		if (isExtendedLoginMode() || LoginConfig.support91OnMainLoginPage) {
			userNameInput.setHint("手机号\\91账号");
		}
		// Type 0 hides the whole third-party panel. Type 1 hides only the baidu button and the
		// "more" toggle and container. Type 2 keeps everything.
		if (isPlainLoginMode()) {
			findViewById(AppResourceIds.IdRes.other_login_pannel).setVisibility(View.GONE);
		} else if (isThirdPartyLoginMode()) {
			findViewById(AppResourceIds.IdRes.login_baidu).setVisibility(View.GONE);
			findViewById(AppResourceIds.IdRes.login_more_textview).setVisibility(View.GONE);
			findViewById(AppResourceIds.IdRes.login_more_container).setVisibility(View.GONE);
		}
	}
	
	private void bindListeners() {
		findViewById(AppResourceIds.IdRes.login_qq).setOnClickListener(this);
		findViewById(AppResourceIds.IdRes.login_wx).setOnClickListener(this);
		findViewById(AppResourceIds.IdRes.lgoin_weibo).setOnClickListener(this);
		findViewById(AppResourceIds.IdRes.login_more_textview).setOnClickListener(this);
		findViewById(AppResourceIds.IdRes.top_pannel_back).setOnClickListener(this);
		findViewById(AppResourceIds.IdRes.top_pannel_register).setOnClickListener(this);
		findViewById(AppResourceIds.IdRes.forget_password).setOnClickListener(this);
		findViewById(AppResourceIds.IdRes.submit_login).setOnClickListener(this);
		findViewById(AppResourceIds.IdRes.user_agreement_container).setOnClickListener(this);
		// Both URLs must be non-empty before the legal-info row is shown and made clickable,
		// because each link opens one of them.
		if (!TextUtils.isEmpty(LoginConfig.loginServiceUrl) && !TextUtils.isEmpty(LoginConfig.loginPrivacyUrl)) {
			findViewById(AppResourceIds.IdRes.login_info).setVisibility(View.VISIBLE);
			findViewById(AppResourceIds.IdRes.login_service_info).setOnClickListener(this);
			findViewById(AppResourceIds.IdRes.login_privacy_info).setOnClickListener(this);
		}
		// The extra providers get click handling only in type 2. In other modes their buttons stay
		// without listeners even if visible.
		if (isExtendedLoginMode()) {
			findViewById(AppResourceIds.IdRes.login_renren).setOnClickListener(this);
			findViewById(AppResourceIds.IdRes.login_qq_weibo).setOnClickListener(this);
			findViewById(AppResourceIds.IdRes.login_baidu).setOnClickListener(this);
		}
		userNameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the user name also drops the stored password, since the saved pair
				// belongs to that number. Clearing only the password keeps the stored number.
				if (TextUtils.isEmpty(s.toString())) {
					LoginSession.setPhoneNumber(MainActivity.this, null);
					LoginSession.setPhoneNumberPassword(MainActivity.this, null);
				}
			}
		});
		passwordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s.toString())) {
					LoginSession.setPhoneNumberPassword(MainActivity.this, null);
				}
			}
		});
	}
	
	private void initLoginSdk() {
	    // Type 0 skips all SDK setup. Any other value registers WeChat, and only types 1 and 2
	    // also set up QQ with the shared handler and dialog.
	    if (isPlainLoginMode()) {
	        return;
        }
		ThirdPartyLogin.registerWeChat(getApplicationContext());
		if (isThirdPartyLoginMode() || isExtendedLoginMode()) {
			ThirdPartyLogin.initQq(this, handler, progressDialog);
		}
	}
	
	/**
	 * At most one of these three checks is true. A type value other than 0, 1 or 2 makes all three
	 * false.
	 */
	private boolean isPlainLoginMode() {
	    return LoginConfig.thirdPartLoginType == 0;
	}
	
	private boolean isThirdPartyLoginMode() {
	    return LoginConfig.thirdPartLoginType == 1;
	}
	
	private boolean isExtendedLoginMode() {
	    return LoginConfig.thirdPartLoginType == 2;
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == AppResourceIds.IdRes.login_qq) {
			ThirdPartyLogin.loginQq(this);
		} else if (viewId == AppResourceIds.IdRes.login_wx) {
			ThirdPartyLogin.loginWeChat(this);
		} else if (viewId == AppResourceIds.IdRes.lgoin_weibo) {
			// In type 2 the weibo button opens a separate login activity with code 4. In other
			// modes it uses the direct weibo login with the shared handler and dialog.
			if (isExtendedLoginMode()) {
			    ThirdPartyLogin.startLoginActivity(this, 4);
			} else {
			    ThirdPartyLogin.loginWeibo(this, handler, progressDialog);
			}
		} else if (viewId == AppResourceIds.IdRes.login_more_textview) {
			// The "more" toggle hides itself and shows the extra-provider container, so it works
			// only once per screen instance.
			v.setVisibility(View.GONE);
			findViewById(AppResourceIds.IdRes.login_more_container).setVisibility(View.VISIBLE);
		} else if (viewId == AppResourceIds.IdRes.login_renren) {
			ThirdPartyLogin.startLoginActivity(this, 8);
		} else if (viewId == AppResourceIds.IdRes.login_qq_weibo) {
			ThirdPartyLogin.startLoginActivity(this, 7);
		} else if (viewId == AppResourceIds.IdRes.login_baidu) {
			ThirdPartyLogin.startBaiduLogin(this);
		} else if (viewId == AppResourceIds.IdRes.top_pannel_back) {
			finish();
		} else if (viewId == AppResourceIds.IdRes.top_pannel_register) {
			Intent intent = new Intent();
			intent.setClass(this, RegisterOrBindActivity.class);
			// The same RegisterOrBindActivity serves register (type 0) and forgotten password
			// (type 2), chosen by the "type" extra.
			intent.putExtra("type", 0);
			startActivity(intent);
		} else if (viewId == AppResourceIds.IdRes.forget_password) {
			Intent intent = new Intent();
			intent.setClass(this, RegisterOrBindActivity.class);
			intent.putExtra("type", 2);
			startActivity(intent);
		} else if (viewId == AppResourceIds.IdRes.submit_login) {
			// The network check comes before the empty-field check, so with no network the user
			// gets the network error even when the fields are blank.
			if (!DeviceInfo.isNetworkAvailable(getApplicationContext())) {
				Toast.makeText(getApplicationContext(), AppResourceIds.StringIds.loginsdk_net_err, Toast.LENGTH_SHORT).show();
				return;
			}
			String userName = userNameInput.getText().toString();
			String password = passwordInput.getText().toString();
			if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
				Toast.makeText(getApplicationContext(), AppResourceIds.StringIds.account_input_right_info, Toast.LENGTH_SHORT).show();
				return;
			}
			// The dialog is shown on the UI thread before the background task starts, so it is
			// visible for the whole login.
			progressDialog.show();
			loginWithCredentials(userName, password);
		} else if (viewId == AppResourceIds.IdRes.login_service_info) {
			Intent intent = new Intent();
			intent.setClass(this, RegisterInfoActivity.class);
			intent.putExtra("url", LoginConfig.loginServiceUrl);
			intent.putExtra("title", getString(AppResourceIds.StringIds.login_service_info));
			startActivity(intent);
		} else if (viewId == AppResourceIds.IdRes.login_privacy_info) {
			Intent intent = new Intent();
			intent.setClass(this, RegisterInfoActivity.class);
			intent.putExtra("url", LoginConfig.loginPrivacyUrl);
			intent.putExtra("title", getString(AppResourceIds.StringIds.login_privacy_info));
			startActivity(intent);
		} else if (viewId == AppResourceIds.IdRes.user_agreement_container) {
			// Failures while starting the agreement page are caught and printed instead of
			// crashing the login screen.
			try {
				Intent intent = new Intent();
				intent.setClass(this, RegisterInfoActivity.class);
				intent.putExtra("url", LoginConfig.loginServiceUrl);
				intent.putExtra("title", "用户协议");
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void loginWithCredentials(final String account, final String password) {
		TaskExecutor.executeConcurrently(new Runnable() {
			@Override
			public void run() {
				// The plain username login is used unless the mode is type 2 or
				// support91OnMainLoginPage is set. In those cases, input that passes
				// isValidPhoneNumber goes to loginWithUsernameOrAccount and anything else to
				// loginWithAccountOrUsername.
				if (!isExtendedLoginMode() && !LoginConfig.support91OnMainLoginPage) {
					AccountLogin.loginWithUsername(MainActivity.this, account, password, handler, progressDialog);
				} else {
					if (LoginSession.isValidPhoneNumber(account)) {
						AccountLogin.loginWithUsernameOrAccount(MainActivity.this, handler, progressDialog, account, password);
					} else {
						AccountLogin.loginWithAccountOrUsername(MainActivity.this, handler, progressDialog, account, password);
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Closes the screen when a session exists and the visitor is not unbound, for example
		// after a login completed in another activity.
		if (AccountManager.getInstance().isLoggedIn() && !AccountManager.getInstance().isVisitorUnbound(this)) {
			finish();
		}
		// A login page without initialized config cannot work, so the user gets a long toast and
		// the screen closes.
		if (!LoginConfig.initialized) {
			Toast.makeText(getApplicationContext(), "处理异常，请稍后尝试", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Type 1 passes the result to the QQ handler, then super, then the weibo handler. Type 2
		// passes it to QQ before super.
		if (isThirdPartyLoginMode()) {
			ThirdPartyLogin.handleQqResult(requestCode, resultCode, data);
			super.onActivityResult(requestCode, resultCode, data);
			ThirdPartyLogin.handleWeiboResult(requestCode, resultCode, data);
		}
		if (isExtendedLoginMode()) {
			ThirdPartyLogin.handleQqResult(requestCode, resultCode, data);
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy and clears AccountLogin's account callback when this screen
		// goes away.
		AccountLogin.clearAccountCallback();
	}

}

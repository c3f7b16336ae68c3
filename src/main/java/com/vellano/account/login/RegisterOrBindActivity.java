/*
 * Runs one screen that registers an account, resets a password, binds a phone number or submits a
 * verification code, all through RegisterPresenter, depending on the int type extra. The type is
 * read from the intent before the views are set up, because both the layout setup and the submit
 * path branch on it. Types 0, 2 and 4 also take a password, type 1 takes a token from the intent,
 * and types 3 and 5 load the saved auto-login token. Sending a code runs on a background thread,
 * and the callback methods post their work to the main-thread handler. Either send outcome then
 * starts a one-second countdown that keeps the send button locked until it runs out.
 */
package com.vellano.account.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loginsdk.res.AppResourceIds;
import com.vellano.account.login.api.AccountLogin;
import com.vellano.account.login.api.LoginSession;
import com.vellano.account.login.callback.LoginViewCallback;
import com.vellano.account.login.config.LoginConfig;
import com.vellano.account.login.presenter.RegisterPresenter;
import com.vellano.account.login.util.StatusBarHelper;
import com.dalneno.executor.DeviceInfo;
import com.dalneno.executor.TaskExecutor;

/**
 * 注册页面或绑定页面
 */
public class RegisterOrBindActivity extends Activity implements View.OnClickListener, LoginViewCallback{
	
	private EditText userNameInput;
	private EditText passwordInput;
	private TextView sendCodeButton;
	private TextView hintView;
	private TextView titleView;
	private TextView skipView;
	private TextView bindPhoneButton;
	private TextView forgetPasswordHint;
	private EditText checkCodeInput;
	private View agreementContainer;
	private RegisterPresenter presenter;
	private ProgressDialog progressDialog;
	private String phoneNumber;
	/**
	 * Set only for types 1, 3 and 5; it stays null for the other types and is passed to the
	 * presenter only for type 1.
	 */
	private String registerToken;
	// 0: 注册, 2: 重置密码, 4: 绑定手机号
	private int type;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here from
	 * callbacks run on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Seconds left before the send button unlocks; countdownTask counts it down to -1 and then
	 * restores it to 60.
	 */
	private int countdown = 60;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(AppResourceIds.LayoutIds.register_bind);
		
		StatusBarHelper.applyTranslucentStatus(this);
		presenter = new RegisterPresenter(this);
		
		// Must run before initViews, which picks the title and visible fields from type.
		readIntentExtras();
		initViews();
	}
	
	private void readIntentExtras(){
		// A missing extra defaults to 0, the register flow.
		type = getIntent().getIntExtra("type", 0);
		if(type == 1){
			registerToken = getIntent().getStringExtra("RegisterToken");
		}else if(type == 3 || type == 5){
			// Types 3 and 5 take the token from the saved session rather than from the intent.
			registerToken = LoginSession.getAutoLoginToken(this);
		}
	}

	private void initViews(){
		titleView = (TextView) findViewById(AppResourceIds.IdRes.top_pannel_register);
		skipView = (TextView) findViewById(AppResourceIds.IdRes.top_pannel_skip);
		hintView = (TextView) findViewById(AppResourceIds.IdRes.send_check_code_hint);
		userNameInput = (EditText) findViewById(AppResourceIds.IdRes.input_user_name);
		checkCodeInput = (EditText) findViewById(AppResourceIds.IdRes.input_check_code);
		passwordInput = (EditText) findViewById(AppResourceIds.IdRes.input_password);
		sendCodeButton = (TextView) findViewById(AppResourceIds.IdRes.send_check_code);
		bindPhoneButton = (TextView) findViewById(AppResourceIds.IdRes.bind_phone_number);
		agreementContainer = findViewById(AppResourceIds.IdRes.user_agreement_container);
		forgetPasswordHint = (TextView)findViewById(AppResourceIds.IdRes.forget_password_hint);
		
		// Type 1 keeps the layout's default title and skip button. Only types 0 and 4 can show the
		// agreement link, and only when a registerInfoUrl is configured.
		if(type == 0){
			titleView.setText(getString(AppResourceIds.StringIds.account_register));
			passwordInput.setVisibility(View.VISIBLE);
			skipView.setVisibility(View.INVISIBLE);
			if(!TextUtils.isEmpty(LoginConfig.registerInfoUrl))
				agreementContainer.setVisibility(View.VISIBLE);
		}else if(type == 2){
			titleView.setText(getString(AppResourceIds.StringIds.account_reset_pwd));
			passwordInput.setVisibility(View.VISIBLE);
			skipView.setVisibility(View.INVISIBLE);
			agreementContainer.setVisibility(View.INVISIBLE);
			if (LoginConfig.thirdPartLoginType == 2) {
				forgetPasswordHint.setVisibility(View.VISIBLE);
			}
		}else if(type == 1){
			agreementContainer.setVisibility(View.INVISIBLE);
		}else if(type == 3 || 
				type == 5){
			agreementContainer.setVisibility(View.INVISIBLE);
			skipView.setVisibility(View.INVISIBLE);
		}else if(type == 4){
			titleView.setText("绑定手机号");
			passwordInput.setVisibility(View.VISIBLE);
			skipView.setVisibility(View.INVISIBLE);
			if(!TextUtils.isEmpty(LoginConfig.registerInfoUrl))
				agreementContainer.setVisibility(View.VISIBLE);
		}
		
		bindPhoneButton.setOnClickListener(this);
		sendCodeButton.setOnClickListener(this);
		findViewById(AppResourceIds.IdRes.top_pannel_back).setOnClickListener(this);
		findViewById(AppResourceIds.IdRes.user_agreement).setOnClickListener(this);
		
		// The dialog is cancelable, so the user can close it while a request is still running.
		progressDialog = AccountManager.getInstance().createProgressDialog(this);
		progressDialog.setMessage(getString(AppResourceIds.StringIds.account_loading));
		progressDialog.setCancelable(true);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == AppResourceIds.IdRes.bind_phone_number){
			submitBind();
		}else if(id == AppResourceIds.IdRes.send_check_code){
			// Kept in a field so the background task reads the number typed at click time.
			phoneNumber = userNameInput.getText().toString();
			if(!LoginSession.isValidPhoneNumber(phoneNumber)){
				Toast.makeText(getApplicationContext(), AppResourceIds.StringIds.account_input_right_phone, Toast.LENGTH_LONG).show();
			}else{
				//手机号有效
				if(!DeviceInfo.isNetworkAvailable(getApplicationContext())){
					Toast.makeText(getApplicationContext(), AppResourceIds.StringIds.loginsdk_net_err, Toast.LENGTH_SHORT).show();
				}else{
					//联网，发送验证码
					sendCodeButton.setClickable(false);
					progressDialog.show();
					// The presenter is called off the main thread; the callback methods below post
					// to handler so view updates happen on the UI thread.
					TaskExecutor.executeConcurrently(new Runnable() {
						@Override
						public void run() {
							presenter.sendCheckCode(getApplicationContext(), phoneNumber);
						}
					});
				}
			}
			
		}else if(id == AppResourceIds.IdRes.top_pannel_back){
			onBackPressed();
		}else if(id == AppResourceIds.IdRes.user_agreement){
			// Exceptions from starting the agreement page are caught and printed, so a failure to
			// open it does not crash this screen.
			try {
				Intent intent = new Intent();
				intent.setClass(this, RegisterInfoActivity.class);
				intent.putExtra("url", LoginConfig.registerInfoUrl);
				intent.putExtra("title", "用户协议");
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Validates the phone, then the check code, then the network, stopping at the first failure
	 * with a toast. Only after that does it branch on type, and types 0, 2 and 4 add a password
	 * check before calling the presenter.
	 */
	private void submitBind(){
		phoneNumber = userNameInput.getText().toString();
		if(!LoginSession.isValidPhoneNumber(phoneNumber)){
			Toast.makeText(getApplicationContext(), AppResourceIds.StringIds.account_input_right_phone, Toast.LENGTH_LONG).show();
			return;
		}
		
		String checkCode = checkCodeInput.getText().toString();
		if(TextUtils.isEmpty(checkCode)){
			Toast.makeText(getApplicationContext(), AppResourceIds.StringIds.account_input_right_checkcode, Toast.LENGTH_LONG).show();
			return;
		}
		
		if(!DeviceInfo.isNetworkAvailable(getApplicationContext())){
			Toast.makeText(getApplicationContext(), AppResourceIds.StringIds.loginsdk_net_err, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (type == 1) {
			// Both buttons stay disabled until showProgress re-enables them, which blocks a second
			// bind while the first is pending.
			bindPhoneButton.setEnabled(false);
			skipView.setEnabled(false);
			presenter.bindPhoneNumber(handler, registerToken, phoneNumber, checkCode);
		}else if(type == 3 || 
				type == 5){
			presenter.submitCheckCode(this, handler, phoneNumber, checkCode);				
		}else if(type == 2){
			String password = passwordInput.getText().toString();
			if(!LoginSession.isValidPassword(password)){
				Toast.makeText(getApplicationContext(), LoginSession.getPasswordError(password), Toast.LENGTH_LONG).show();
			}else{
				presenter.resetPassword(this, handler, phoneNumber, password, checkCode);
			}
		}else if(type == 0){
			String password = passwordInput.getText().toString();
			if(!LoginSession.isValidPassword(password)){
				Toast.makeText(getApplicationContext(), LoginSession.getPasswordError(password), Toast.LENGTH_LONG).show();
			}else{
				presenter.register(this, handler, phoneNumber, password, checkCode);
			}
		}else if(type == 4){
			String password = passwordInput.getText().toString();
			if(!LoginSession.isValidPassword(password)){
				Toast.makeText(getApplicationContext(), LoginSession.getPasswordError(password),  Toast.LENGTH_LONG).show();
			}else{
				// Only the type 4 path shows the dialog here, and it hands the dialog to the
				// presenter along with the request.
				progressDialog.show();
				presenter.bindMobile(this, handler, progressDialog, phoneNumber, checkCode, password);
			}
		}
	}

	@Override
	public void showToast(final String phone, final boolean success) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				if(success){
					Toast.makeText(getApplicationContext(), "验证码已发送", Toast.LENGTH_LONG).show();
					hintView.setVisibility(View.GONE);
				}else{
					String record = phone;
					if(LoginSession.isValidPhoneNumber(phone)){
						// Replaces the characters from index 3 up to 7 with four stars:
						// 13812345678, if isValidPhoneNumber accepts it, becomes 138****5678. A
						// number the validator rejects is shown as given, so substring never runs
						// on it.
						record = phone.substring(0, 3) + "****" + phone.substring(7);
					}
					hintView.setText(getString(AppResourceIds.StringIds.account_send_checkcode_to) + record);
					hintView.setVisibility(View.VISIBLE);
				}
				sendCodeButton.setClickable(false);
				// The first tick runs right away and shows the full count.
				handler.post(countdownTask);			
			}
		});
	}
	
	/**
	 * Self-rescheduling timer: each tick shows the count and posts itself one second later.
	 * Starting from 60 it shows 60 down to 0, which is 61 ticks, and the tick after 0 unlocks the
	 * button and resets the count for the next send.
	 */
	Runnable countdownTask = new Runnable() {
		@Override
		public void run() {
			if(countdown>=0){
				sendCodeButton.setText(getString(AppResourceIds.StringIds.account_resend_checkcode_2)+ "(" + countdown + ")");
				// Scheduling before the decrement is fine, because the next tick runs on this same
				// thread no sooner than a second later.
				scheduleCountdown();
				sendCodeButton.setBackgroundResource(AppResourceIds.DrawableRes.login_send_checkcode_unable);
				countdown--;
			}else{
				sendCodeButton.setText(getString(AppResourceIds.StringIds.account_resend_checkcode));
				sendCodeButton.setBackgroundResource(AppResourceIds.DrawableRes.login_send_checkcode_selector);
				sendCodeButton.setClickable(true);
				countdown = 60;
			}
		}
	};

	@Override
	public void showError(final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				// Unlocks sending so the user can retry right after a failure.
				sendCodeButton.setClickable(true);
			}
		});
	}

	@Override
	public void showProgress() {
		// Re-enables the bind and skip buttons that submitBind disables for type 1.
		bindPhoneButton.setEnabled(true);
		skipView.setEnabled(true);
	}
	
	private void dismissProgress(){
		if(progressDialog!=null)
			progressDialog.dismiss();
	}
	
	private void scheduleCountdown(){
		handler.postDelayed(countdownTask, 1000);
	}

	@Override
	public void onBackPressed() {
		// Leaving the type 5 flow clears the saved session before the screen closes.
		if(type == 5)
			AccountLogin.clearSession(this);
		
		super.onBackPressed();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Removes the self-posting countdown so it stops updating the views of a destroyed
		// activity.
		handler.removeCallbacks(countdownTask);
	}
}

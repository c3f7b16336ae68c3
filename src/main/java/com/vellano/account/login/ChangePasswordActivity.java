/*
 * Lets the user change their password: the old and new values are read from two input fields, each
 * is checked with LoginSession.isValidPassword, and only when both pass are they sent to
 * AccountApi.changePassword. The back button in the top panel just closes the screen.
 */
package com.vellano.account.login;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loginsdk.res.AppResourceIds.IdRes;
import com.loginsdk.res.AppResourceIds.LayoutIds;
import com.vellano.account.login.api.AccountApi;
import com.vellano.account.login.api.LoginSession;
import com.vellano.account.login.util.StatusBarHelper;

public class ChangePasswordActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.change_password);
		StatusBarHelper.applyTranslucentStatus(this);
		final EditText oldPasswordInput = (EditText) findViewById(IdRes.input_old_password);
		final EditText newPasswordInput = (EditText) findViewById(IdRes.input_new_password);
		findViewById(IdRes.top_pannel_back).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChangePasswordActivity.this.finish();
			}
		});
		findViewById(IdRes.submit_new_password).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldPassword = oldPasswordInput.getText().toString();
				String newPassword = newPasswordInput.getText().toString();
				// The old password is checked first and each failure returns at once, so the user
				// sees at most one long toast per tap, with the text from
				// LoginSession.getPasswordError.
				if (!LoginSession.isValidPassword(oldPassword)) {
					Toast.makeText(ChangePasswordActivity.this, LoginSession.getPasswordError(oldPassword), Toast.LENGTH_LONG).show();
					return;
				}
				if (!LoginSession.isValidPassword(newPassword)) {
					Toast.makeText(ChangePasswordActivity.this, LoginSession.getPasswordError(newPassword), Toast.LENGTH_LONG).show();
					return;
				}
				// The Handler is created inside onClick, which runs on the main thread, so it is
				// bound to the main looper when passed to the request.
				AccountApi.changePassword(ChangePasswordActivity.this, new Handler(), oldPassword, newPassword);
			}
		});
	}
}

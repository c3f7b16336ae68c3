/*
 * Runs a profile screen where the user sets a display name, a gender and an avatar, then submits
 * them or skips, both through UserInfoPresenter. The saved profile is loaded once, on the first
 * onResume. onUserLoaded fills in the name only if the field is still empty. Picking an avatar
 * chains activity results: a camera capture (1001) or a gallery pick (1002) goes to CropActivity
 * with request 1003. The 1003 result hands the cropped file path to the presenter, and
 * onAvatarLoaded stores that path so the next submit sends it.
 */
package com.vellano.account.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loginsdk.res.AppResourceIds;
import com.vellano.account.login.api.AccountLogin;
import com.vellano.account.login.callback.ProfileViewCallback;
import com.vellano.account.login.crop.CropActivity;
import com.vellano.account.login.crop.HeaderPickerDialog;
import com.vellano.account.login.presenter.UserInfoPresenter;
import com.vellano.account.login.util.StatusBarHelper;

import java.io.File;

public class UserInfoActivity extends Activity implements View.OnClickListener, ProfileViewCallback{
	
	private Handler handler = new Handler();
	private HeaderPickerDialog cropDialog;
	private UserInfoPresenter presenter;
	private EditText nameInput;
	/**
	 * Sent as-is on submit; only 1 and 2 are ever assigned, and it starts as 1 whatever the layout
	 * first highlights.
	 */
	private int gender = 1; //性别:1-男;2-女
	private TextView manButton;
	private TextView womenButton;
	private TextView changeHeaderButton;
	/**
	 * Stays empty until an avatar is cropped and loaded, so a submit without a new avatar passes
	 * an empty path.
	 */
	private String avatarPath = "";
	private ProgressDialog progressDialog;
	private boolean showChangeHeader = false;
	/**
	 * Guards onResume so the profile loads once per activity instance, not on every return from
	 * the camera, gallery or crop screens.
	 */
	private boolean firstResume = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResourceIds.LayoutIds.userinfo_activity);
		StatusBarHelper.applyTranslucentStatus(this);

		presenter = new UserInfoPresenter(this);
		
		showChangeHeader = getIntent().getBooleanExtra("isShowChangeUserHeader", false);
		
		progressDialog = AccountManager.getInstance().createProgressDialog(this);
		progressDialog.setMessage(getString(AppResourceIds.StringIds.account_loading));
		progressDialog.setCancelable(true);
		
		nameInput = (EditText)findViewById(AppResourceIds.IdRes.user_name);
		changeHeaderButton = (TextView)findViewById(AppResourceIds.IdRes.change_user_header);
		changeHeaderButton.setVisibility(View.VISIBLE);
		manButton = (TextView)findViewById(AppResourceIds.IdRes.user_man);
		womenButton = (TextView)findViewById(AppResourceIds.IdRes.user_women);
		
		manButton.setOnClickListener(this);
		womenButton.setOnClickListener(this);
		changeHeaderButton.setOnClickListener(this);
		nameInput.setOnClickListener(this);
		
		findViewById(AppResourceIds.IdRes.enter_po).setOnClickListener(this);
		findViewById(AppResourceIds.IdRes.top_pannel_skip).setOnClickListener(this);
		findViewById(AppResourceIds.IdRes.top_pannel_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == AppResourceIds.IdRes.enter_po){
			// Submits the current name text, gender and avatar path, and hands the progress dialog
			// and handler over with the request.
			presenter.submitUserInfo(this, handler, progressDialog, avatarPath, 
					nameInput.getText().toString(), gender);
		}else if(id == AppResourceIds.IdRes.user_man){
			gender = 1;
			updateGenderButtons();
		}else if(id == AppResourceIds.IdRes.user_women){
			gender = 2;
			updateGenderButtons();
		}else if(id == AppResourceIds.IdRes.top_pannel_skip){
			// Skip and back both go through skipUserInfo.
			skipUserInfo();
		}else if(id == AppResourceIds.IdRes.top_pannel_back){
			skipUserInfo();
		}else if(id == AppResourceIds.IdRes.change_user_header){
			// A new picker dialog is created on every tap.
			cropDialog = new HeaderPickerDialog(this);
			cropDialog.show();
		}else if(id == AppResourceIds.IdRes.user_name){
			((InputMethodManager)this.getSystemService(
					Context.INPUT_METHOD_SERVICE)).showSoftInput(nameInput, 0);
		}
	}
	
	private void skipUserInfo(){
		progressDialog.show();
		presenter.skip(handler, progressDialog);
	}
	
	private void updateGenderButtons(){
		if(gender == 1){
			manButton.setBackgroundResource(AppResourceIds.DrawableRes.login_man_select);
			womenButton.setBackgroundResource(AppResourceIds.DrawableRes.login_women_unselect);
		}else if(gender == 2){
			manButton.setBackgroundResource(AppResourceIds.DrawableRes.login_man_unselect);
			womenButton.setBackgroundResource(AppResourceIds.DrawableRes.login_women_select);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Makes getIntent return the newest intent; the extra read in onCreate is not read again
		// here.
		setIntent(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(firstResume){
			firstResume = false;
			presenter.loadUserInfo(getApplicationContext());
		}
	}
	
	@Override
	public void onBackPressed() {
		// Does not call super, so back never closes the screen directly; it runs the same skip
		// path as the skip button.
		skipUserInfo();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 1001) { // 拍照返回，裁剪照片
        	// createDataDir is called before the fixed capture file under
        	// AccountManager.accountDir is used.
        	AccountLogin.createDataDir();
            cropImage(Uri.fromFile(new File(AccountManager.accountDir, "personal_head_img_capture.png")));
        } else if (requestCode == 1002) { // 如果是选择相册图片
            // A gallery result without a URI is dropped without cropping.
            if (data != null && data.getData() != null) {
                cropImage(data.getData());
            }
        } else if (requestCode == 1003) { // 裁剪用户头像
        	AccountLogin.createDataDir();
            // The crop result is read from a fixed file name, not from the result intent.
            presenter.loadAvatar(handler, AccountManager.accountDir + "/personal_head_img_custom.png");
        }
    }
    
    /**
     * Passes the source image under the CUSTOM_URI key and requests code 1003, so the cropped
     * result lands in the 1003 branch of onActivityResult.
     */
    public void cropImage(Uri uri) {
        Intent intent = new Intent(this, CropActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("CUSTOM_URI", uri);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1003);
    }

	@Override
	public void onAvatarLoaded(String avatarPath, final Bitmap avatar) {
		// The path is kept even when the bitmap is null, so the next submit still sends it.
		this.avatarPath = avatarPath;
		if (avatar != null) {
			((ImageView) findViewById(AppResourceIds.IdRes.user_header)).setImageBitmap(avatar);
		}
	}

	@Override
	public void onUserLoaded(long userId, final String userName, final int gender, final Bitmap avatar) {
		// Posted to handler so the view updates run on the UI thread, whatever thread invokes the
		// callback.
		this.handler.post(new Runnable() {
			public void run() {
				if (avatar != null) {
					(((ImageView) findViewById(AppResourceIds.IdRes.user_header)))
					.setImageBitmap(avatar);
				}else if(showChangeHeader){
					changeHeaderButton.setVisibility(View.VISIBLE);
				}
				// Any other gender value leaves the current choice in place, which is 1 by
				// default.
				if(gender == 1 || gender == 2){
					UserInfoActivity.this.gender = gender;
					updateGenderButtons();
				}
				// A name the user has already typed is not overwritten by the loaded one.
				if(TextUtils.isEmpty(nameInput.getText())){
					nameInput.setText(userName);
				}
			}
		});
	}

	@Override
	public void onReady() {
		// Both progress callbacks post to handler, so the presenter can call them from any thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.show();
			}
		});
	}

	@Override
	public void onFinished() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
			}
		});
	}
	
}

/*
 * A dialog with three buttons that capture a photo with the camera, pick one from the gallery, or
 * cancel. Its context must be an Activity, because results go back to that activity through
 * startActivityForResult with request code 1001 for the camera and 1002 for the gallery. The
 * activity, not this dialog, handles those results. Each button gets a white rectangle background
 * with a 1 px themed border.
 */
package com.vellano.account.login.crop;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.loginsdk.res.AppResourceIds;
import com.vellano.account.login.AccountManager;
import com.vellano.account.login.api.AccountLogin;
import com.vellano.account.login.config.LoginConfig;

import java.io.File;

public class HeaderPickerDialog extends Dialog{
	Button currentImg,takePhoto,cancel;
	Activity activity;
	public HeaderPickerDialog(Context context) {
		super(context);
		// A context that is not an Activity makes this cast throw ClassCastException.
		this.activity = (Activity) context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this call comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(AppResourceIds.LayoutIds.dialog_personal_info_head);
		setupViews();
	}
	
	public void setupViews(){
		findViews();
		setListeners();
	}
	
	public void findViews(){
		currentImg = (Button) findViewById(AppResourceIds.IdRes.current_img);
		takePhoto = (Button) findViewById(AppResourceIds.IdRes.take_photo);
		cancel = (Button) findViewById(AppResourceIds.IdRes.cancel);
		currentImg.setBackgroundDrawable(createButtonBackground());
		takePhoto.setBackgroundDrawable(createButtonBackground());
		cancel.setBackgroundDrawable(createButtonBackground());
	}
	
	public void setListeners(){
		takePhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// From API 23 the camera permission is requested at runtime with request code 100.
				// The handler returns without dismissing, so the user taps again after granting.
				if (Build.VERSION.SDK_INT >= 23) {
					int hasWriteContactsPermission = activity.checkSelfPermission(Manifest.permission.CAMERA);
					if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
						activity.requestPermissions(new String[] {Manifest.permission.CAMERA}, 100);
						return ;
					}
				}

				try {
					// Without mounted external storage a toast is shown and the dialog stays open.
					if (!Environment.MEDIA_MOUNTED.equals(Environment
							.getExternalStorageState())) {
						Toast.makeText(
								getContext(),
								getContext().getResources().getString(
										AppResourceIds.StringIds.state_no_space_error),
								Toast.LENGTH_SHORT).show();
						return;
					}
					AccountLogin.createDataDir();
					// The camera writes the full-size image to this file because it is passed as
					// EXTRA_OUTPUT.
					File cameraFile = new File(AccountManager.accountDir, "personal_head_img_capture.png");
					if (!cameraFile.getParentFile().exists()) {
						cameraFile.getParentFile().mkdirs();
					}
					Intent getImageByCameraIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					if (Build.VERSION.SDK_INT >= 23 && !TextUtils.isEmpty(LoginConfig.headIconFileProviderName)) {
						getImageByCameraIntent.putExtra(
								MediaStore.EXTRA_OUTPUT,
								androidx.core.content.FileProvider.getUriForFile(getContext(), LoginConfig.headIconFileProviderName, cameraFile));
					} else {
						getImageByCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(cameraFile));
					}
					activity.startActivityForResult(getImageByCameraIntent, 1001);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				dismiss();
			}
		});
		
		currentImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// API 19 and above pick from the MediaStore images collection; older versions
					// ask any app for image content. Both report back under request code 1002.
					if(Build.VERSION.SDK_INT >= 19 ){
						Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						intent.setType("image/*");
						activity.startActivityForResult(intent, 1002);
					}else{
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						activity.startActivityForResult(intent, 1002);
					}
				} catch (Exception e) {}
				dismiss();
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Builds a new drawable on each call, so each button gets its own background instance.
	 */
	private GradientDrawable createButtonBackground()
	{
		GradientDrawable background = new GradientDrawable();
		background.setShape(GradientDrawable.RECTANGLE);
		background.setStroke(1, this.getContext().getResources()
				.getColor(AppResourceIds.ColorIds.theme_shop_personal_content_color));
		background.setColor(Color.WHITE);
		return background;
	}
}

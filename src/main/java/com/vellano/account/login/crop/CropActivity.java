/*
 * Loads the image named by the "CUSTOM_URI" extra into a static bitmap, shows it inside a
 * CropImageView with a HighlightView overlay, and closes with RESULT_OK once the confirm button
 * has had the crop view save the cropped image. The static bitmap is shared with
 * CropImageView.saveCrop, which reads it as the source and replaces it with the cropped result. If
 * decoding fails, the activity finishes at once without calling setResult.
 */
package com.vellano.account.login.crop;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.loginsdk.res.AppResourceIds;
import com.dalneno.executor.DeviceInfo;

import java.io.FileInputStream;
import java.io.InputStream;

public class CropActivity extends Activity
{

	/**
	 * Static so that CropImageView.saveCrop can reach the decoded source and swap in the cropped
	 * bitmap; it holds whatever the latest onCreate loaded.
	 */
	public static Bitmap bitmap;
	private int imageWidth;
	private int imageHeight;
	private CropImageView cropView;
	
	/**
	 * Screen multipliers for the shorter image side. On a 1080x1920 screen, a 1500x2000 image is
	 * compared against 1080*1.3=1404, so it is decoded at sample size 2 (750x1000); a 3000x2000
	 * image is compared against 1920*1.3=2496 and stays at full size.
	 */
	private final float widthRatio = 1.3f;
	private final float heightRatio = 1.3f;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(AppResourceIds.LayoutIds.crop_image_activity);
		
		// The extra must be a parcelable Uri; its string form decides between the content-resolver
		// and file branches in loadBitmap.
		Uri customUri = getIntent().getExtras().getParcelable("CUSTOM_URI");
		bitmap = loadBitmap(customUri.toString());
		if(bitmap == null)
		{
			finish();
			return;
		}
		
		imageWidth = bitmap.getWidth();
		imageHeight = bitmap.getHeight();
		
		cropView = (CropImageView) findViewById(AppResourceIds.IdRes.content_pannel);
		ImageView imageView = new ImageView(CropActivity.this);
		imageView.setImageBitmap(bitmap);
		// Both children start at the bitmap's pixel size; CropImageView.onLayout later rewrites
		// these params with fitted positions and sizes.
		imageView.setLayoutParams(new CropImageView.CropLayoutParams(imageWidth, imageHeight));
		cropView.setImage(imageView, imageWidth, imageHeight);
		cropView.addView(imageView);
		HighlightView hightlightView = new HighlightView(this);
		hightlightView.setLayoutParams(new CropImageView.CropLayoutParams(imageWidth, imageHeight));
		cropView.setHightlightView(hightlightView);
		cropView.addView(hightlightView);
		DeviceInfo.setOverlay(hightlightView);

		findViewById(AppResourceIds.IdRes.top_pannel_back).setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				CropActivity.this.finish();
			}
		});
		
		findViewById(AppResourceIds.IdRes.top_pannel_confirm).setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// saveCrop catches its own exceptions, so this path reports RESULT_OK whether or
				// not the file was written.
				cropView.saveCrop();
				CropActivity.this.setResult(Activity.RESULT_OK);
				CropActivity.this.finish();
			}
		});
	}
	
	// Reads the bounds first, then halves the sample size when the image is much larger than the screen.
	private Bitmap loadBitmap(String sUri)
	{
		if(sUri==null)
		{
			return null;
		}
		
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			InputStream imageStream = null;
			// Each branch opens the source twice because the bounds-only decode consumes the first
			// stream.
			if (sUri.indexOf("content://") != -1) {
				ContentResolver cr = this.getContentResolver();
				BitmapFactory.decodeStream(cr.openInputStream(Uri.parse(sUri)),
						null, opts);
				imageStream = cr.openInputStream(Uri.parse(sUri));
			} else {
				if (sUri.indexOf("file:/") != -1) {
					sUri = sUri.substring(sUri.indexOf(":/") + 1);
				}
				BitmapFactory.decodeStream(new FileInputStream(sUri), null, opts);
				imageStream = new FileInputStream(sUri);
			}

			opts.inJustDecodeBounds = false;
			opts.inSampleSize = 1;
			int[] size = DeviceInfo.getScreenSize(this);
			int width = size[0];
			int height = size[1];
			// Bounds are -1 when the bounds decode failed; the sample size then stays 1.
			if (opts.outWidth != -1 && opts.outHeight != -1) {
				if (opts.outWidth > opts.outHeight) {
					if (opts.outHeight > height*heightRatio) {
						opts.inSampleSize = 2;
					}
				} else {
					if (opts.outWidth > width*widthRatio) {
						opts.inSampleSize = 2;
					}
				}
			}

			return BitmapFactory.decodeStream(imageStream, null, opts);
		} 
		catch (Exception e) {
			Log.e("getSrcBitmap", e.toString());
			return null;
		}
		
	}
}

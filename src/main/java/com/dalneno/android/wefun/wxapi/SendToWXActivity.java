/*
 * Turns the share extras of the launching intent into a WeChat request and hands it to the
 * installed WeChat app. onCreate registers the API, and readIntent then copies the extras into
 * fields that the later methods read. If WeChat is installed, shareThumb runs on a background
 * executor and picks an image source. sendMessage then builds a video, image or webpage message
 * whose thumbnail comes from loadThumbnail. The toast, sendReq and finish calls are posted back
 * through the handler.
 */
package com.dalneno.android.wefun.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.dalneno.android.common.util.ShareUtils;
import com.dalneno.android.wefun.R;
import com.dalneno.android.wefun.image2.ImageLoader;
import com.dalneno.android.wefun.image2.ImageLoadListener;
import com.dalneno.executor.TaskExecutor;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Reads share extras from the launching intent, builds a WeChat message and sends it, then
 * finishes. Every path ends in finish(); a failed thumbnail download or message shows a failure toast first.
 */
public class SendToWXActivity extends Activity {

	/**
	 * Created in onCreate before readIntent runs, because readIntent calls isWXAppInstalled on it.
	 */
	private IWXAPI api;
	/**
	 * Built while the activity is constructed, so it posts to the main looper; shareFailed and
	 * sendMessage go through it because they run on the executor or loader callback thread.
	 */
	private Handler handler = new Handler();
	
	/**
	 * true selects WXSceneTimeline and false selects WXSceneSession in sendMessage.
	 */
	private boolean timeline = true;
	
	private String resType;
	private String resId;
	private String title;
	private String content;
	private String thumbUrl;
	private String imagePath;
	private String url;
	private String videoUrl;
	/**
	 * Zero when the extra is absent; only values from 1 to 149 shrink the 150-pixel thumbnail box
	 * in loadThumbnail.
	 */
	private int scaleH;
	private int scaleW;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, getResources().getString(R.string.sso_login_wx_appid));
        // Registers with the same resource app id used to create the API, before any
        // isWXAppInstalled or sendReq call.
        api.registerApp(getResources().getString(R.string.sso_login_wx_appid));
        readIntent(getIntent());
	}

	private void readIntent(Intent intent) {
		if (intent == null) {
			Toast.makeText(SendToWXActivity.this, R.string.wxshare_fail, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		resType = intent.getStringExtra("resType");
		resId = intent.getStringExtra("resId");
		title = intent.getStringExtra("title");
		content = intent.getStringExtra("content");
		thumbUrl = intent.getStringExtra("thumbUrl");
        imagePath = intent.getStringExtra("imagePath");
        url = intent.getStringExtra("url");
        videoUrl = intent.getStringExtra("videoUrl");
        scaleH = intent.getIntExtra("scaleH", 0);
        scaleW = intent.getIntExtra("scaleW", 0);
        
        try {
			// A missing extra gives parseInt(null), which throws and is caught, so for example "1"
			// picks a chat session while "2", "abc" or no extra picks the timeline.
			int shareType = Integer.parseInt(intent.getStringExtra("type"));
	        if (shareType == 1) {
	        	timeline = false;
	        } else {
	        	timeline = true;	// default
	        }
		} catch (Exception e) {
			e.printStackTrace();
			timeline = true;
		}
        
        if (!api.isWXAppInstalled()) {
        	Toast.makeText(SendToWXActivity.this, R.string.wxshare_uninstall, Toast.LENGTH_SHORT).show();
        	finish();
        	return;
        }
        
        // Downloading and decoding bitmaps happens off the main thread, and the results come back
        // through the handler.
        TaskExecutor.executeConcurrently(new Runnable() {
			
			@Override
			public void run() {
				shareThumb(timeline, resType);
			}
		});
	}
	
	/**
	 * thumbUrl wins over imagePath; when both are empty the activity finishes without a toast or a
	 * request.
	 */
	private void shareThumb(final boolean toTimeline, final String type) {
		try {
			if (!TextUtils.isEmpty(thumbUrl)) {
				ImageLoader.newBuilder().setUrl(thumbUrl).load(this, new ImageLoadListener() {
					
					@Override
					public void onProgress(Float ratio) {
					}
					
					@Override
					public void onLoadStart() {
					}
					
					@Override
					public void onLoadFailed() {
						shareFailed();
					}
					
					@Override
					public void onFileReady(File file) {
						try {
							if (file != null && file.exists()) {
								// The downloaded file's path is passed as sendMessage's imagePath
								// parameter, which shadows the field and serves as both the image
								// content and the thumbnail source.
								sendMessage(file.getAbsolutePath(), toTimeline, type);
							} else {
								shareFailed();
							}
						} catch (Exception e) {
							e.printStackTrace();
							shareFailed();
						}
					}
				});
			} else if (!TextUtils.isEmpty(imagePath)) {
				sendMessage(imagePath, toTimeline, type);
			} else {
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
			shareFailed();
		}
	}

	/**
	 * Posting lets the toast and finish run on the main thread whatever thread reports the
	 * failure.
	 */
	private void shareFailed() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SendToWXActivity.this, R.string.wxshare_fail, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
	
	/**
	 * A "video" type with an empty videoUrl does not match "img" either, so it falls through to a
	 * webpage message using url.
	 */
	private void sendMessage(final String imagePath, final boolean timeline, final String type) {
		WXMediaMessage msg;
		if ("video".equals(type) && !TextUtils.isEmpty(videoUrl)) {
			WXVideoObject mediaObject = new WXVideoObject();
			mediaObject.videoUrl = videoUrl;
			msg = new WXMediaMessage(mediaObject);
			msg.title = title;
			msg.description = content;
		} else if ("img".equals(type)) {
			String imgPath = ShareUtils.createShareImagePath();
			Bitmap filledImage = BitmapFactory.decodeFile(imagePath);
			// If saving the compressed copy fails, the bitmap decoded from the original path is
			// sent unchanged.
			if (ShareUtils.saveCompressedBitmap(filledImage, imgPath, 10240)) {
				filledImage = BitmapFactory.decodeFile(imgPath);
			}
			WXImageObject mediaObject = new WXImageObject(filledImage);
			msg = new WXMediaMessage(mediaObject);
			msg.title = title;
		} else {
			WXWebpageObject mediaObject = new WXWebpageObject();
			mediaObject.webpageUrl = url;
			msg = new WXMediaMessage(mediaObject);
			msg.title = title;
			msg.description = content;
		}
		
		// If loadThumbnail returns null (empty path) or fails to decode, bitmapToBytes throws and
		// the logo resource becomes the thumbnail.
		try {
			Bitmap bmp = loadThumbnail(imagePath);
			msg.thumbData = bitmapToBytes(bmp, true);
		} catch (Exception e) {
			msg.thumbData = bitmapToBytes(BitmapFactory.decodeResource(this.getResources(), R.drawable.logo), true);
			e.printStackTrace();
		}
		 
        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        // WXEntryActivity forwards resp.transaction on success, so this value links the result
        // back to this resId and type.
        req.transaction = ShareUtils.uniqueName(resId, type);
        req.message = msg;
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // 调用api接口发送数据到微信
        handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Runs on the main thread; finish follows right after the request is handed off.
				api.sendReq(req);
		        finish();
			}
		});
	}
	
	/**
	 * Decodes bounds first, then decodes a subsampled bitmap and crops its centered square. For a
	 * 600x300 image and a 150 box, the ratios are H=2 and W=4, so sampleN=4, the decode is 150x75
	 * and the crop is 75x75 at x=37. If the smaller ratio is 1, sampleN stays 1; a 300x100 image
	 * gives H=1 and W=2 and is decoded at full size.
	 */
	private Bitmap loadThumbnail(String imagePath) {
		if (TextUtils.isEmpty(imagePath)) {
			return null;
		}
    	boolean isImageExisted = new File(imagePath).exists();
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	// inJustDecodeBounds = true 只解析图片边沿，获取宽高，避免读取OOM
		options.inJustDecodeBounds = true;
		if (isImageExisted) {
			BitmapFactory.decodeFile(imagePath, options);
		} else {
			// When the file is missing, the bounds and pixels come from the logo resource instead.
			BitmapFactory.decodeResource(getResources(), R.drawable.logo, options);
		}
        int bsH = 150;
        int bsW = 150;
        int imageH = options.outHeight;
        int imageW = options.outWidth;
        
        if (scaleH > 0 && scaleH < 150) {
        	bsH = scaleH;
        }
        if (scaleW > 0 && scaleW < 150) {
        	bsW = scaleW;
        }
        int sampleN = 1;
        int inSampleSizeH = (int)Math.ceil(imageH/(float)bsH);
        int inSampleSizeW = (int)Math.ceil(imageW/(float)bsW);
        
        if (inSampleSizeH > inSampleSizeW && inSampleSizeW > 1) {
        	sampleN = inSampleSizeH;
        } else if (inSampleSizeH <= inSampleSizeW && inSampleSizeH > 1) {
        	sampleN = inSampleSizeW;
        }
		
        options.inJustDecodeBounds = false;		// false，真正读取图片数据
		options.inSampleSize = sampleN;
		Bitmap bb = isImageExisted ? BitmapFactory.decodeFile(imagePath, options) :
			BitmapFactory.decodeResource(getResources(), R.drawable.logo, options);

		// A failed decode leaves bb null and throws here, and sendMessage's catch then uses the
		// logo.
		int w = bb.getWidth();
        int h = bb.getHeight();
        int size = Math.min(w, h);
        
        Bitmap bitmap = Bitmap.createBitmap(bb, (w - size) / 2, (h - size) / 2, size, size);

		return bitmap;
    }
	
	/**
	 * 把图片生成byte[]
	 * @param bitmap 	图片
	 * @param isRecycle 是否回收
	 * @return PNG 格式的字节数组
	 */
	public static byte[] bitmapToBytes(Bitmap bitmap, boolean isRecycle) {
		// Recycles the input when isRecycle is true, so callers must not reuse the bitmap
		// afterward; PNG output is lossless.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (isRecycle) {
			bitmap.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}

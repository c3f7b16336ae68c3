package com.dalneno.android.wefun.wbapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.dalneno.android.common.message.RxBus;
import com.dalneno.android.common.util.ShareUtils;
import com.dalneno.android.wefun.R;
import com.dalneno.android.wefun.image2.ImageLoadListener;
import com.dalneno.android.wefun.image2.ImageLoader;
import com.dalneno.executor.TaskExecutor;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;

import java.io.File;
import java.util.UUID;

/**
 * Reads share extras from the launching intent, shares a picture or a web page to Weibo, and
 * closes when Weibo answers.
 */
public class SendToWeiBoActivity extends Activity {
    private WbShareHandler shareHandler;

    private String title;
    private String content;
    private String thumbUrl;
    private String imagePath;
    private String url;
    private String resType;
    private String resId;
    private Handler handler = new Handler();
    private int scaleW;
    private int scaleH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shareHandler = new WbShareHandler(this);
        shareHandler.registerApp();
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            Toast.makeText(this, R.string.weiboshare_fail, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        thumbUrl = intent.getStringExtra("thumbUrl");
        imagePath = intent.getStringExtra("imagePath");
        url = intent.getStringExtra("url");
        scaleH = intent.getIntExtra("scaleH", 0);
        scaleW = intent.getIntExtra("scaleW", 0);
        resType = intent.getStringExtra("resType");
        resId = intent.getStringExtra("resId");

        if (!WbSdk.isWbInstall(this)) {
            Toast.makeText(this, R.string.weiboshare_uninstall, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // prepareShare may download an image, so it runs off the main thread; the SDK call in
        // doShare is posted back through handler.
        TaskExecutor.executeConcurrently(new Runnable() {
            @Override
            public void run() {
                prepareShare();
            }
        });
    }

    /**
     * 准备分享的资源
     */
    private void prepareShare() {
        try {
            // Weibo takes pictures as local files, for both kinds of share: a non-empty thumbUrl
            // is downloaded and its file replaces imagePath.
            if (!TextUtils.isEmpty(thumbUrl)) {
                ImageLoader.newBuilder().setUrl(thumbUrl).load(this, new ImageLoadListener() {
                    @Override
                    public void onLoadStart() {
                    }

                    @Override
                    public void onFileReady(File file) {
                        try {
                            if (file != null && file.exists()) {
                                imagePath = file.getAbsolutePath();
                                doShare();
                            } else {
                                shareFailed();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            shareFailed();
                        }
                    }

                    @Override
                    public void onProgress(Float progress) {
                    }

                    @Override
                    public void onLoadFailed() {
                        shareFailed();
                    }
                });
            } else if (!TextUtils.isEmpty(imagePath)) {
                doShare();
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            shareFailed();
        }
    }

    private void shareFailed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SendToWeiBoActivity.this, R.string.weiboshare_fail, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * 分享
     */
    private void doShare() {
        final WeiboMultiMessage message = new WeiboMultiMessage();
        if ("img".equals(resType)) {// 图片类型
            ImageObject imageObject = new ImageObject();
            imageObject.imagePath = imagePath;
            // The compressed copy replaces the original only when it could be saved.
            String path = ShareUtils.createShareImagePath();
            if (ShareUtils.saveCompressedBitmap(BitmapFactory.decodeFile(imagePath), path, 10 * 1024)) {
                imageObject.imagePath = path;
            }
            message.imageObject = imageObject;
        } else {// 图文类型
            WebpageObject webpageObject = new WebpageObject();
            webpageObject.identify = UUID.randomUUID().toString();
            webpageObject.title = title;
            webpageObject.description = content;
            webpageObject.actionUrl = url;
            webpageObject.setThumbImage(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(imagePath), scaleW, scaleH, true));
            message.mediaObject = webpageObject;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                shareHandler.shareMessage(message, false);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Weibo answers by starting this activity again; the SDK reads the result from that Intent.
        shareHandler.doResultIntent(intent, shareCallback);
    }

    private final WbShareCallback shareCallback = new WbShareCallback() {
        @Override
        public void onWbShareSuccess() {
            Toast.makeText(SendToWeiBoActivity.this, R.string.weiboshare_success, Toast.LENGTH_SHORT).show();
            // Only a successful share sends this message, carrying resId; SharePopup counts it.
            Message msg = new Message();
            msg.what = 100006;
            msg.obj = resId;
            RxBus.Companion.getInstance().send(msg);
            finish();
        }

        @Override
        public void onWbShareCancel() {
            Toast.makeText(SendToWeiBoActivity.this, R.string.weiboshare_cancel, Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        public void onWbShareFail() {
            Toast.makeText(SendToWeiBoActivity.this, R.string.weiboshare_fail, Toast.LENGTH_SHORT).show();
            finish();
        }
    };
}

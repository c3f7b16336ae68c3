/*
 * Reads share parameters from the launching intent, picks a QQ friend or Qzone target, and hands a
 * parameter bundle to the Tencent SDK. onCreate builds the Tencent client and two share helpers on
 * one token, then handleIntent fills the fields and runs prepareShare on a TaskExecutor thread.
 * For image shares with a thumbUrl, prepareShare downloads and recompresses the picture before
 * doShare, which posts the SDK call back through the main-thread handler. Share results reach
 * uiListener, fed by onActivityResult, and each of its callbacks finishes the activity, as do the
 * early failure paths.
 */
package com.dalneno.android.wefun.qqapi;

import android.app.Activity;
import android.content.Intent;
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
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;

public class SendToQQActivity extends Activity {
    private Tencent tencent;
    private QQShare qqShare;
    private QzoneShare qzoneShare;

    private String title;
    private String content;
    private String thumbUrl;
    private String imagePath;
    private String url;
    private String resType;
    private String resId;
    private boolean isQzone = false;
    /**
     * Created during construction on the main thread, so runnables posted here let background code
     * show toasts, call finish and start the SDK on the UI thread.
     */
    private Handler handler = new Handler();
    private int scaleW;
    private int scaleH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The app id comes from a string resource; qqShare and qzoneShare both use the token from
        // this one client.
        tencent = Tencent.createInstance(getResources().getString(R.string.sso_login_qq_appid), this);
        qqShare = new QQShare(this, tencent.getQQToken());
        qzoneShare = new QzoneShare(this, tencent.getQQToken());
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            Toast.makeText(this, R.string.qqshare_fail, Toast.LENGTH_SHORT).show();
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
        try {
            // Only "1" selects a friend share and any other number selects Qzone. A missing or
            // non-numeric type makes parseInt throw, and the catch falls back to a friend share,
            // so "2" goes to Qzone while null goes to a friend.
            if (Integer.parseInt(intent.getStringExtra("type")) == 1) {
                isQzone = false;
            } else {
                isQzone = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isQzone = false;
        }
        resType = intent.getStringExtra("resType");
        resId = intent.getStringExtra("resId");

        // This check runs before any background work, so the toast and finish happen on the main
        // thread.
        if (!tencent.isQQInstalled(this)) {
            Toast.makeText(this, R.string.qqshare_uninstall, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // prepareShare can download, decode and compress a bitmap, so it runs off the main thread;
        // code reached from it posts UI work through handler.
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
        // Non-image shares skip the download; their thumbUrl goes to the SDK as it is.
        if (!"img".equals(resType)) {
            doShare();
        } else {
            try {
                // For image shares a remote thumbUrl wins over a given imagePath. With neither
                // set, the activity just closes with no toast.
                if (!TextUtils.isEmpty(thumbUrl)) {
                    ImageLoader.newBuilder().setUrl(thumbUrl).load(this, new ImageLoadListener() {
                        @Override
                        public void onLoadStart() {
                        }

                        @Override
                        public void onFileReady(File file) {
                            try {
                                if (file != null && file.exists()) {
                                    // The downloaded file's path is kept first, so if compression
                                    // fails the share still goes ahead with the uncompressed file.
                                    imagePath = file.getAbsolutePath();
                                    String path = ShareUtils.createShareImagePath();
                                    // imagePath moves to the new path only when
                                    // saveCompressedBitmap returns true; the limit passed is 10 *
                                    // 1024.
                                    if (ShareUtils.saveCompressedBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()),
                                            path, 10 * 1024)) {
                                        imagePath = path;
                                    }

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
    }

    /**
     * Posted to handler because callers run on the executor thread or inside the loader callback,
     * and toasts and finish belong on the main thread.
     */
    private void shareFailed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SendToQQActivity.this, isQzone ? R.string.qzoneshare_fail : R.string.qqshare_fail, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * 分享
     */
    private void doShare() {
        final Bundle params = new Bundle();
        // Qzone image shares go through publishToQzone with the local path in an imageUrl list;
        // other Qzone shares use shareToQzone with title, summary, link and one image.
        if (isQzone) {// 分享到qq空间
            ArrayList<String> list = new ArrayList<>();
            if ("img".equals(resType)) {// 图片类型
                params.putInt("req_type", 3);
                list.add(imagePath);
                params.putStringArrayList("imageUrl", list);
                Bundle bundle = new Bundle();
                // Only the image publish call gets an extMap bundle, holding empty scene and
                // callback strings.
                bundle.putString("hulian_extra_scene", "");
                bundle.putString("hulian_call_back", "");
                params.putBundle("extMap", bundle);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tencent.publishToQzone(SendToQQActivity.this, params, uiListener);
                    }
                });
            } else {// 图文类型
                params.putString("title", title);
                params.putString("summary", content);
                params.putString("targetUrl", url);

                params.putInt("req_type", 1);
                // thumbUrl is preferred; imagePath is used only when thumbUrl is empty.
                if (!TextUtils.isEmpty(thumbUrl)) {
                    list.add(thumbUrl);
                } else {
                    list.add(imagePath);
                }
                params.putStringArrayList("imageUrl", list);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        qzoneShare.shareToQzone(SendToQQActivity.this, params, uiListener);
                    }
                });
            }
        } else {// 分享到好友
            // A friend image share passes the local file under imageLocalUrl, while the text share
            // passes imageUrl with thumbUrl preferred.
            if ("img".equals(resType)) {// 图片类型
                params.putInt("req_type", 5);
                params.putString("imageLocalUrl", imagePath);
            } else {// 图文类型
                params.putString("title", title);
                params.putString("summary", content);
                params.putString("targetUrl", url);

                params.putInt("req_type", 1);
                if (!TextUtils.isEmpty(thumbUrl)) {
                    params.putString("imageUrl", thumbUrl);
                } else {
                    params.putString("imageUrl", imagePath);
                }
            }
            // cflag 2 is set on every friend share, image or text, but never on Qzone shares.
            params.putInt("cflag", 2);// 其他附加功能
            handler.post(new Runnable() {
                @Override
                public void run() {
                    qqShare.shareToQQ(SendToQQActivity.this, params, uiListener);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result returned to this activity to the Tencent SDK along with uiListener, so
        // that the share outcome reaches the callbacks below.
        Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
    }

    private final IUiListener uiListener = new IUiListener() {
        @Override
        public void onComplete(final Object response) {
            // Posted to handler so the toast, bus message and finish run on the main thread
            // whatever thread delivers onComplete.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isQzone) {
                        Toast.makeText(SendToQQActivity.this, R.string.qzoneshare_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SendToQQActivity.this, R.string.qqshare_success, Toast.LENGTH_SHORT).show();
                    }
                    Message msg = new Message();
                    // Subscribers on RxBus get a Message with what 100006 and the shared resource
                    // id as obj, so they can tell which item was shared.
                    msg.what = 100006;
                    msg.obj = resId;
                    RxBus.Companion.getInstance().send(msg);
                    finish();
                }
            });
        }

        @Override
        public void onError(UiError uiError) {
            // Unlike onComplete, onError and onCancel run their toast and finish directly on the
            // calling thread.
            if (isQzone) {
                Toast.makeText(SendToQQActivity.this, R.string.qzoneshare_fail, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(SendToQQActivity.this, R.string.qqshare_fail, Toast.LENGTH_SHORT).show();
            }
            finish();
        }

        @Override
        public void onCancel() {
            finish();
        }
    };
}

/*
 * Plays a muted video ad from a file path on a TextureView and closes it after a five-second
 * timer, when the video ends, on a player error or on a setup failure. Callers set the file path
 * and ad info before the view's surface becomes available, because onSurfaceTextureAvailable
 * creates and prepares the player from them. Once the player is prepared, the overlay with the
 * skip button, the Wi-Fi preload note and the ad badge is added, playback starts, the splash view
 * is hidden and a shown event is reported. A tap on the video or on skip releases the player,
 * cancels the timer, reports the event and downloads ads. Every closing path goes through
 * finishPlayback, which runs only while a player exists.
 */
package com.ixretra.core.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ixretra.core.AdManager;
import com.ixretra.display.AdDisplay;
import com.dalneno.executor.DeviceInfo;

/**
 * 视频广告
 *
 */
public class VideoAdView extends FrameLayout implements TextureView.SurfaceTextureListener, View.OnClickListener {

    private TextureView textureView;
    private MediaPlayer mediaPlayer;
    private Surface surface;

    /**
     * Set when the video is tapped, so that the five-second timer does not close the ad as well.
     */
    private boolean clickedVideo = false;
    private AdManager.AdInfo advert;
    //视频文件路径
    private String videoPath;

    //跳过/右上角按钮
    private TextView skipView;
    //已wifi预加载提示语
    private TextView wifiPreloadView;
    //广告标识/右下角角标
    private TextView adLabelView;

    public VideoAdView(Context context) {
        super(context);
        // The TextureView is added at construction, so its surface callbacks can start playback as
        // soon as the view is attached.
        initTextureView();
    }

    private void initTextureView() {
        textureView = new TextureView(getContext());
        textureView.setSurfaceTextureListener(this);
        textureView.setOnClickListener(this);

        addView(textureView);
    }

    /**
     * 添加视频播放时的角标以及顶部按钮
     */
    private void buildOverlay() {
        //右上跳过按钮、其左侧wifi预加载提示、右下广告角标
        RelativeLayout infoMarkLayout = new RelativeLayout(getContext());

        //顶部边距
        final int margin = DeviceInfo.dipToPx(getContext(), 18.0f);
        //跳过按钮高度
        final int skipHeight = DeviceInfo.dipToPx(getContext(), 30.0f);
        //跳过按钮宽度
        final int skipWidth = DeviceInfo.dipToPx(getContext(), 50.0f);
        //跳过按钮
        skipView = new TextView(getContext());
        // Builds the overlay row: the skip button is 50dp wide at the top right, 18dp from the
        // right edge.
        skipView.setText("跳过");
        skipView.setTextColor(0xFFFFFFFF);
        skipView.setBackgroundDrawable(createRoundedBackground(0x4C000000, 10));
        skipView.setGravity(Gravity.CENTER);
        skipView.setTextSize(13.0f);
        skipView.setOnClickListener(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                skipWidth,
                skipHeight
        );
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(0, 0, margin, 0);
        infoMarkLayout.addView(skipView, params);


        wifiPreloadView = new TextView(getContext());
        wifiPreloadView.setText("已WIFI预加载");
        wifiPreloadView.setTextColor(0xFFFFFFFF);
        wifiPreloadView.setGravity(Gravity.CENTER);
        wifiPreloadView.setTextSize(13.0f);
        int w = DeviceInfo.dipToPx(getContext(), 100.0f);
        int h = skipHeight;
        RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams(
                w,
                h
        );
        pp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        pp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // A right margin of the skip width plus its margin places this label directly to the left
        // of the skip button.
        pp.setMargins(0, 0, skipWidth + margin, 0);
        infoMarkLayout.addView(wifiPreloadView, pp);

        final String subtitle = advert.subtitle;
        if (TextUtils.isEmpty(subtitle) == false) {
            adLabelView = new TextView(getContext());
            adLabelView.setText(subtitle);
            adLabelView.setTextColor(0xFFFFFFFF);
            adLabelView.setBackgroundDrawable(createRoundedBackground(0x33000000, 2));
            adLabelView.setGravity(Gravity.CENTER);
            adLabelView.setTextSize(8.0f);

            int leftMargin = DeviceInfo.dipToPx(getContext(), 20.0f);
            int rightMargin = DeviceInfo.dipToPx(getContext(), 15.0f);
            // The badge is leftMargin (20dp) wide and rightMargin (15dp) tall, pinned to the
            // bottom right of the overlay.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(leftMargin, rightMargin);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            infoMarkLayout.addView(adLabelView, lp);
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Only the left and top are inset by 18dp, so the right and bottom items sit against the
        // view's edges apart from their own margins.
        layoutParams.setMargins(margin, margin, 0, 0);

        addView(infoMarkLayout, layoutParams);
    }

    /**
     * 创建圆角背景
     *
     * @param color  背景颜色
     * @param radius 圆角半径
     * @return 圆角背景
     */
    private GradientDrawable createRoundedBackground(int color, int radius) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(DeviceInfo.dipToPx(getContext(), radius));
        return gd;
    }

    /**
     * Read only in onSurfaceTextureAvailable, so it must be set before the surface becomes
     * available.
     */
    public void setVideoFilePath(String videoFilePath) {
        videoPath = videoFilePath;
    }

    public void setAdvertInfo(AdManager.AdInfo advert) {
        this.advert = advert;
    }

    /**
     * 释放播放器
     */
    private void releasePlayer() {
        // Setting mediaPlayer to null after release makes later calls to releasePlayer and
        // finishPlayback do nothing.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // 播放器处于错误状态时无法停止，直接释放
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * 结束播放并关闭视频广告
     */
    private void finishPlayback() {
        // The null check means only the first closing path reports onAdClosed and downloads ads:
        // completion or the timer firing after a close finds no player.
        if (mediaPlayer != null) {
            releasePlayer();
            if (AdDisplay.listener != null) {
                // 关闭广告
                AdDisplay.listener.onAdClosed(getContext(), advert);
            }
            AdDisplay.downloadAds(getContext().getApplicationContext(), false);
        }
    }

    /**
     * The five-second close timer, created in onPrepared; it stays null if a tap comes before
     * preparation.
     */
    private Runnable hideRunnable = null;

    @Override
    public void onClick(View view) {
        if (view == textureView) {
            // 视频播放时点击操作
            clickedVideo = true;
            // Releasing the player here makes a later completion or timer call to finishPlayback
            // do nothing.
            releasePlayer();
            if (hideRunnable != null) {
                // Cancels the pending five-second close that was posted on this view.
                removeCallbacks(hideRunnable);
            }
            if (AdDisplay.listener != null) {
                // 点击广告
                AdDisplay.listener.onAdClicked(getContext(), advert);
            }
            AdDisplay.downloadAds(getContext().getApplicationContext(), false);
        } else if (view == skipView) {
            // 播放视频时SKIP按钮操作
            releasePlayer();
            if (hideRunnable != null) {
                removeCallbacks(hideRunnable);
            }
            if (AdDisplay.listener != null) {
                // 跳过广告
                AdDisplay.listener.onAdSkipped(getContext(), advert);
            }
            AdDisplay.downloadAds(getContext().getApplicationContext(), false);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        try {
            surface = new Surface(texture);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.reset();
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.setSurface(surface);
            // Both channels are set to zero, so the video plays muted.
            mediaPlayer.setVolume(0, 0);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnPreparedListener(preparedListener);
            // A setup failure, such as a file the player can't open, closes the ad like a
            // finished video, since onPrepared and its timer will never run.
            mediaPlayer.prepareAsync();
        } catch (Throwable t) {
            t.printStackTrace();
            finishPlayback();
        }
    }

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // The overlay is built only once the video is ready, so the skip button does not
            // appear before the video can play.
            buildOverlay();

            // If a tap released the player before preparation finished, playback, splash hiding
            // and the shown event are left out, but the timer is still posted.
            if (mediaPlayer != null) {
                mediaPlayer.start();

                if (AdDisplay.splashView != null) {
                    // 隐藏闪屏
                    AdDisplay.splashView.setVisibility(View.INVISIBLE);
                }
                if (AdDisplay.listener != null) {
                    // 显示广告
                    AdDisplay.listener.onAdShown(getContext(), advert);
                }
            }

            hideRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!clickedVideo) {
                        finishPlayback();
                    }
                }
            };
            // 5秒后关闭广告
            final int delayMillis = 5000;
            // Posted on this view, so onClick's removeCallbacks cancels it.
            postDelayed(hideRunnable, delayMillis);
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
            // Returning false makes MediaPlayer call the completion listener next, so an error
            // closes the ad through finishPlayback.
            return false;
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            finishPlayback();
        }
    };

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView that it should not release the SurfaceTexture itself
        // when the surface is destroyed.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}

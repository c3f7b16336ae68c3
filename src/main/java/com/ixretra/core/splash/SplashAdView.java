/*
 * Shows a full-screen splash ad with an optional logo at the top left, a skip button at the top
 * right counting down in seconds, and an optional subtitle badge near the bottom right. Callers
 * give it drawables and ad info, then call buildLayout, which adds the views, starts the countdown
 * and reports the ad as shown. Taps on the image or the skip button go through onClick, which sets
 * the clicked and skipped flags that the countdown reads. When the countdown reaches zero it
 * reports a close (unless the image was clicked) and asks AdDisplay to download ads.
 */
package com.ixretra.core.splash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ixretra.core.AdManager;
import com.ixretra.display.AdDisplay;
import com.dalneno.executor.DeviceInfo;

/**
 * 闪屏广告
 *
 */
public class SplashAdView extends FrameLayout implements View.OnClickListener {

    /**
     * Set by the skip button; every countdown tick checks it first, so after a skip the countdown
     * stops and reports no close.
     */
    private boolean skipped = false;

    private AdManager.AdInfo advert;
    private Drawable background;
    private Drawable imageDrawable;
    private ImageView imageView;
    //默认显示时长
    private int countdownSeconds = 3;

    private TextView skipView;
    private String skipPrefix = "跳过 ";
    /**
     * Delay between countdown ticks; it is static, so it is shared by all instances, and
     * buildLayout sets it back to one second.
     */
    private static int countdownMillis = 1000;
    /**
     * Seconds left; it is set from countdownSeconds in buildLayout and lowered by one on each
     * tick.
     */
    private int remainingSeconds;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this view, so
     * countdown ticks run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Set when the ad image is tapped, so that the countdown ending does not also report
     * onAdClosed.
     */
    private boolean clicked = false;

    public SplashAdView(Context context) {
        super(context);
    }

    /**
     * The background fills the whole view; imageDrawable is an optional logo, and if it is given
     * it must be a BitmapDrawable because buildLayout casts it.
     */
    public void setDrawables(Drawable background, Drawable imageDrawable) {
        this.background = background;
        this.imageDrawable = imageDrawable;
    }

    /**
     * Must be called before buildLayout, which reads advert.subtitle and passes advert to every
     * listener callback.
     */
    public void setAdvertInfo(AdManager.AdInfo advert) {
        this.advert = advert;
    }

    /**
     * 添加控件
     */
    public void buildLayout() {
        final Context context = getContext();

        imageView = new ImageView(context);
        imageView.setBackgroundDrawable(background);
        imageView.setOnClickListener(this);

        addView(imageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        //顶部栏高度
        int height = DeviceInfo.dipToPx(context, 30.0f);
        //边距
        int margin = DeviceInfo.dipToPx(context, 10.0f);
        //跳过控件宽度
        int skipWidth = DeviceInfo.dipToPx(context, 60.0f);
        RelativeLayout skipLayout = new RelativeLayout(context);
        if (imageDrawable != null) {
            ImageView logoImageView = new ImageView(context);
            Bitmap bitmap = ((BitmapDrawable) imageDrawable).getBitmap();
            logoImageView.setImageBitmap(bitmap);
            logoImageView.setBackgroundDrawable(createRoundedBackground(0x4C000000, 2));
            // Keeps the bitmap's aspect ratio at the bar height: a 200x100 bitmap in a 30dp bar
            // gets 30 * 2.0 = 60dp of width.
            int w = (int) (height * (1.0f * bitmap.getWidth() / bitmap.getHeight()));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, height);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            skipLayout.addView(logoImageView, params);
        }

        // Resets the shared tick interval to one second before the countdown is scheduled.
        countdownMillis = 1000;
        remainingSeconds = countdownSeconds;
        String labelText = skipPrefix + countdownSeconds;
        skipView = new TextView(context);
        skipView.setText(labelText);
        skipView.setTextColor(0xFFFFFFFF);
        skipView.setBackgroundDrawable(createRoundedBackground(0x4C000000, 15));
        skipView.setGravity(Gravity.CENTER);
        skipView.setTextSize(14);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(skipWidth, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        skipLayout.addView(skipView, params);
        // The first tick fires one second after this call, whether or not the view is on screen
        // yet.
        startCountdown();
        skipView.setOnClickListener(this);

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
        );
        flp.setMargins(margin, margin, margin, 0);
        addView(skipLayout, flp);

        final String subtitle = advert.subtitle;
        if (TextUtils.isEmpty(subtitle) == false) {
            final TextView markView = new TextView(context);
            markView.setText(subtitle);
            markView.setTextColor(0xFFFFFFFF);
            markView.setBackgroundDrawable(createRoundedBackground(0x33000000, 2));
            markView.setGravity(Gravity.CENTER);
            markView.setTextSize(8.0f);

            // Posted so that it runs after layout, when getWidth and getHeight return real sizes.
            post(new Runnable() {
                @Override
                public void run() {
                    int leftMargin = DeviceInfo.dipToPx(context, 20.0f);
                    int rightMargin = DeviceInfo.dipToPx(context, 15.0f);
                    // The badge is leftMargin (20dp) wide and rightMargin (15dp) tall.
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(leftMargin, rightMargin);

                    int screenWith = getWidth();
                    int x = screenWith - leftMargin;
                    int y = 0;
                    //如果超出底部某条边的高度需要减去差值
                    if (null != AdDisplay.splashView) {
                        int[] locations = new int[2];
                        AdDisplay.splashView.getLocationOnScreen(locations);
                        // y is how far AdDisplay.splashView's top edge lies above the bottom of
                        // the screen: with a 1920px screen and that top at 1600px, y is 320.
                        y = DeviceInfo.getScreenSize(context)[1] - locations[1];
                    }
                    // The top margin puts the badge's bottom edge y pixels above this view's
                    // bottom: with a 1920px view, a 45px badge and y 320, ch is 1555.
                    int ch = getHeight() - rightMargin - y;
                    lp.setMargins(x, ch, 0, 0);
                    addView(markView, lp);
                }
            });
        }

        // Shown is reported when the layout is built, not when the view is drawn.
        if (AdDisplay.listener != null) {
            // 显示广告
            AdDisplay.listener.onAdShown(getContext().getApplicationContext(), advert);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == imageView) {
            // Only marks the click; the countdown keeps running and still downloads ads at zero,
            // but does not report a close.
            clicked = true;
            if (AdDisplay.listener != null) {
                // 点击广告
                AdDisplay.listener.onAdClicked(getContext().getApplicationContext(), advert);
            }
        } else if (view == skipView) {
            // SKIP按钮按下时不再响应自动关闭广告倒计时
            skipped = true;
            if (AdDisplay.listener != null) {
                // 跳过广告
                AdDisplay.listener.onAdSkipped(getContext().getApplicationContext(), advert);
            }
        }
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
     * 开始倒计时
     */
    private void startCountdown() {
        // With the default three seconds, the label reads 3, then 2 and 1 at one-second ticks, and
        // at the third tick it reaches zero, clears the number and ends the chain.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (skipped) {
                    return;
                }

                // After a skip the check above returns before this line, so remainingSeconds stops
                // changing.
                remainingSeconds -= 1;
                if (remainingSeconds < 0) {
                    return;
                }

                if (remainingSeconds == 0) {
                    String labelText = skipPrefix + "  ";
                    skipView.setText(labelText);

                    // The close is not reported if the image was clicked, but ads are downloaded
                    // in both cases.
                    if (AdDisplay.listener != null && !clicked) {
                        AdDisplay.listener.onAdClosed(getContext().getApplicationContext(), advert);
                    }
                    AdDisplay.downloadAds(getContext().getApplicationContext(), false);
                } else {
                    // Each non-zero tick shows the new number and schedules the next tick.
                    String labelText = skipPrefix + remainingSeconds;
                    skipView.setText(labelText);
                    startCountdown();
                }
            }
        }, countdownMillis);
    }
}

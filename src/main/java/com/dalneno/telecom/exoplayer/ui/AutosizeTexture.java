package com.dalneno.telecom.exoplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A TextureView that keeps the video's width / height ratio: it fits the largest box of that
 * ratio into the space it is given. A ratio of 0 or less takes the space as it is.
 */
public class AutosizeTexture extends TextureView {

    private float aspectRatio;

    public AutosizeTexture(Context context) {
        super(context);
    }

    public AutosizeTexture(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float ratio) {
        if (aspectRatio != ratio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (aspectRatio <= 0 || width == 0 || height == 0) {
            return;
        }
        if (width > height * aspectRatio) {
            width = (int) (height * aspectRatio);
        } else {
            height = (int) (width / aspectRatio);
        }
        setMeasuredDimension(width, height);
    }
}

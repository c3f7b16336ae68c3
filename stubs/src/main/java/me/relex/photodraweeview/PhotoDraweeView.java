/*
 * Stands in for PhotoDraweeView (me.relex.photodraweeview), which no registry serves:
 * a Fresco SimpleDraweeView that pinch-zooms, drags and double-tap-zooms its image; the zoom is a
 * matrix (kept by its Attacher) applied to the drawing.
 */
package me.relex.photodraweeview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.facebook.drawee.view.SimpleDraweeView;

public class PhotoDraweeView extends SimpleDraweeView {
    private final Attacher mAttacher = new Attacher(this);

    public PhotoDraweeView(Context context) {
        super(context);
    }

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.concat(mAttacher.getDrawMatrix());
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mAttacher.onTouchEvent(event);
    }

    public Attacher getAttacher() {
        return mAttacher;
    }

    public float getScale() {
        return mAttacher.getScale();
    }

    /** Zooms about the view's centre. */
    public void setScale(float scale, boolean animate) {
        mAttacher.setScale(scale, getWidth() / 2f, getHeight() / 2f, animate);
    }

    public void setMaximumScale(float maximumScale) {
        mAttacher.setMaximumScale(maximumScale);
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        mAttacher.setOnViewTapListener(listener);
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        mAttacher.setOnDoubleTapListener(listener);
    }

    /** Gives the loaded image's size, so the zoomed image can be kept within the view's edges. */
    public void update(int imageInfoWidth, int imageInfoHeight) {
        mAttacher.update(imageInfoWidth, imageInfoHeight);
    }
}

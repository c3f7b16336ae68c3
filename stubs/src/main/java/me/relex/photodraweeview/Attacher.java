/*
 * Stands in for PhotoDraweeView (me.relex.photodraweeview), which no registry serves:
 * the zoom state of one PhotoDraweeView (a scale/translate matrix between its minimum and maximum
 * scale) and the gestures that change it.
 */
package me.relex.photodraweeview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class Attacher {
    private static final long ZOOM_DURATION = 200L;
    private static final int EDGE_NONE = -1;
    private static final int EDGE_LEFT = 0;
    private static final int EDGE_RIGHT = 1;
    private static final int EDGE_BOTH = 2;

    private final PhotoDraweeView mDraweeView;
    private final Matrix mMatrix = new Matrix();
    private final RectF mDisplayRect = new RectF();
    private final float[] mValues = new float[9];
    private final Interpolator mZoomInterpolator = new AccelerateDecelerateInterpolator();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private float mMinScale = 1.0f;
    private float mMidScale = 1.75f;
    private float mMaxScale = 3.0f;
    private int mImageInfoWidth = -1;
    private int mImageInfoHeight = -1;
    private int mScrollEdge = EDGE_BOTH;
    private OnViewTapListener mViewTapListener;

    public Attacher(PhotoDraweeView draweeView) {
        mDraweeView = draweeView;
        mScaleDetector = new ScaleGestureDetector(draweeView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float target = Math.max(mMinScale, Math.min(mMaxScale, scale * detector.getScaleFactor()));
                float delta = target / scale;
                mMatrix.postScale(delta, delta, detector.getFocusX(), detector.getFocusY());
                checkAndDisplayMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(draweeView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mScaleDetector.isInProgress()) {
                    return false;
                }
                mMatrix.postTranslate(-distanceX, -distanceY);
                checkAndDisplayMatrix();
                // At an edge, a drag further out goes to the parent (e.g. the pager turns the page).
                ViewParent parent = mDraweeView.getParent();
                if (parent != null && (mScrollEdge == EDGE_BOTH
                        || (mScrollEdge == EDGE_LEFT && distanceX < 0)
                        || (mScrollEdge == EDGE_RIGHT && distanceX > 0))) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }
        });
        mGestureDetector.setOnDoubleTapListener(new DefaultOnDoubleTapListener(this));
    }

    boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mDraweeView.getParent() != null) {
            mDraweeView.getParent().requestDisallowInterceptTouchEvent(true);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    public PhotoDraweeView getDraweeView() {
        return mDraweeView;
    }

    Matrix getDrawMatrix() {
        return mMatrix;
    }

    public float getMinimumScale() {
        return mMinScale;
    }

    public float getMediumScale() {
        return mMidScale;
    }

    public float getMaximumScale() {
        return mMaxScale;
    }

    public void setMaximumScale(float maximumScale) {
        mMaxScale = maximumScale;
    }

    public float getScale() {
        mMatrix.getValues(mValues);
        return (float) Math.hypot(mValues[Matrix.MSCALE_X], mValues[Matrix.MSKEW_Y]);
    }

    /** Zooms to scale about (focalX, focalY); a scale outside minimum..maximum is ignored. */
    public void setScale(float scale, float focalX, float focalY, boolean animate) {
        if (scale < mMinScale || scale > mMaxScale) {
            return;
        }
        if (animate) {
            mDraweeView.post(new AnimatedZoomRunnable(getScale(), scale, focalX, focalY));
        } else {
            mMatrix.setScale(scale, scale, focalX, focalY);
            checkAndDisplayMatrix();
        }
    }

    public OnViewTapListener getOnViewTapListener() {
        return mViewTapListener;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        mViewTapListener = listener;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        mGestureDetector.setOnDoubleTapListener(listener != null ? listener : new DefaultOnDoubleTapListener(this));
    }

    public void update(int imageInfoWidth, int imageInfoHeight) {
        mImageInfoWidth = imageInfoWidth;
        mImageInfoHeight = imageInfoHeight;
        mMatrix.reset();
        checkAndDisplayMatrix();
    }

    private void checkAndDisplayMatrix() {
        checkMatrixBounds();
        mDraweeView.invalidate();
    }

    /** Keeps the zoomed image over the view: centred where smaller than it, else without gaps at the edges. */
    private void checkMatrixBounds() {
        RectF rect = getDisplayRect();
        if (rect == null) {
            mScrollEdge = EDGE_BOTH;
            return;
        }
        float viewWidth = mDraweeView.getWidth();
        float viewHeight = mDraweeView.getHeight();
        float deltaX = 0;
        float deltaY = 0;
        if (rect.height() <= viewHeight) {
            deltaY = (viewHeight - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            deltaY = -rect.top;
        } else if (rect.bottom < viewHeight) {
            deltaY = viewHeight - rect.bottom;
        }
        if (rect.width() <= viewWidth) {
            deltaX = (viewWidth - rect.width()) / 2 - rect.left;
            mScrollEdge = EDGE_BOTH;
        } else if (rect.left >= 0) {
            deltaX = -rect.left;
            mScrollEdge = EDGE_LEFT;
        } else if (rect.right <= viewWidth) {
            deltaX = viewWidth - rect.right;
            mScrollEdge = EDGE_RIGHT;
        } else {
            mScrollEdge = EDGE_NONE;
        }
        mMatrix.postTranslate(deltaX, deltaY);
    }

    /** Where the image is drawn now, or null before its size is known. */
    private RectF getDisplayRect() {
        if (mImageInfoWidth == -1 && mImageInfoHeight == -1 || !mDraweeView.hasHierarchy()) {
            return null;
        }
        mDraweeView.getHierarchy().getActualImageBounds(mDisplayRect);
        mMatrix.mapRect(mDisplayRect);
        return mDisplayRect;
    }

    private class AnimatedZoomRunnable implements Runnable {
        private final float mFromScale;
        private final float mToScale;
        private final float mFocalX;
        private final float mFocalY;
        private final long mStartTime = SystemClock.uptimeMillis();

        AnimatedZoomRunnable(float fromScale, float toScale, float focalX, float focalY) {
            mFromScale = fromScale;
            mToScale = toScale;
            mFocalX = focalX;
            mFocalY = focalY;
        }

        @Override
        public void run() {
            float t = Math.min(1f, (SystemClock.uptimeMillis() - mStartTime) / (float) ZOOM_DURATION);
            float scale = mFromScale + (mToScale - mFromScale) * mZoomInterpolator.getInterpolation(t);
            float delta = scale / getScale();
            mMatrix.postScale(delta, delta, mFocalX, mFocalY);
            checkAndDisplayMatrix();
            if (t < 1f) {
                mDraweeView.postOnAnimation(this);
            }
        }
    }
}

/*
 * Stands in for PhotoDraweeView (me.relex.photodraweeview), which no registry serves:
 * the default tap handling: a single tap goes to the OnViewTapListener, a double tap steps the
 * zoom from the minimum to the medium to the maximum scale and back.
 */
package me.relex.photodraweeview;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class DefaultOnDoubleTapListener implements GestureDetector.OnDoubleTapListener {
    protected Attacher mAttacher;

    public DefaultOnDoubleTapListener(Attacher attacher) {
        mAttacher = attacher;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (mAttacher == null || mAttacher.getOnViewTapListener() == null) {
            return false;
        }
        mAttacher.getOnViewTapListener().onViewTap(mAttacher.getDraweeView(), e.getX(), e.getY());
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (mAttacher == null) {
            return false;
        }
        float scale = mAttacher.getScale();
        float x = e.getX();
        float y = e.getY();
        if (scale < mAttacher.getMediumScale()) {
            mAttacher.setScale(mAttacher.getMediumScale(), x, y, true);
        } else if (scale < mAttacher.getMaximumScale()) {
            mAttacher.setScale(mAttacher.getMaximumScale(), x, y, true);
        } else {
            mAttacher.setScale(mAttacher.getMinimumScale(), x, y, true);
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }
}

package com.video.converter;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Hands a plain Surface (the play mode's SurfaceTexture input) to code that takes a
 * SurfaceHolder. The Surface is fixed, so callbacks and size or format requests have nothing to
 * act on.
 */
public class SurfaceWrapper implements SurfaceHolder {
    private final Surface surface;

    public SurfaceWrapper(Surface surface) {
        this.surface = surface;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    @Override
    public Canvas lockCanvas() {
        return surface.lockCanvas(null);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return surface.lockCanvas(dirty);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        surface.unlockCanvasAndPost(canvas);
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect();
    }

    @Override
    public Surface getSurface() {
        return surface;
    }
}

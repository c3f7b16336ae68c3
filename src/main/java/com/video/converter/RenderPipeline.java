package com.video.converter;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.e.a.render.Renderer;

import java.util.ArrayList;

/**
 * The decoder's way into GL: an external (OES) texture behind a SurfaceTexture and the Surface
 * the decoder renders to. updateFrame waits until the next decoded frame has arrived. It also
 * keeps the grid cells' positions, the texture coordinates and the filters the frame is drawn
 * with.
 */
public class RenderPipeline implements SurfaceTexture.OnFrameAvailableListener {
    /** How long updateFrame waits for a rendered frame to arrive. */
    private static final long FRAME_WAIT_MS = 2500;

    private final EglEnv eglEnv;
    private final ArrayList<float[]> cellCoords = new ArrayList<>();
    private final ArrayList<Renderer> filters = new ArrayList<>();
    private float[] texCoords = GlUtil.TEX_COORDS;
    private int textureId = -1;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private HandlerThread callbackThread;
    private final Object frameLock = new Object();
    private boolean frameAvailable = false;

    public RenderPipeline(EglEnv eglEnv) {
        this.eglEnv = eglEnv;
    }

    public void addCoords(float[] coords) {
        cellCoords.add(coords);
    }

    public void setCoords(float[] coords) {
        texCoords = coords;
    }

    public void addFilter(Renderer filter) {
        filters.add(filter);
    }

    /**
     * Frame-available callbacks arrive on a thread of their own, so they never wait on the GL
     * thread or the main thread.
     */
    public void init() {
        textureId = GlUtil.createOesTexture();
        surfaceTexture = new SurfaceTexture(textureId);
        callbackThread = new HandlerThread("frame-available");
        callbackThread.start();
        surfaceTexture.setOnFrameAvailableListener(this, new Handler(callbackThread.getLooper()));
        surface = new Surface(surfaceTexture);
    }

    public Surface getSurface() {
        return surface;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Blocks until a frame has arrived since the last call; throws when none comes in time.
     */
    public void updateFrame() {
        synchronized (frameLock) {
            long deadline = System.currentTimeMillis() + FRAME_WAIT_MS;
            while (!frameAvailable) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new RuntimeException("frame wait timed out");
                }
                try {
                    frameLock.wait(left);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            frameAvailable = false;
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        synchronized (frameLock) {
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    public void release() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (callbackThread != null) {
            callbackThread.quit();
            callbackThread = null;
        }
        if (textureId >= 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }
    }
}

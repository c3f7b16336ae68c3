package com.video.converter;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * One EGL14 display and GLES 2 context with a pbuffer of the given size, plus window surfaces on
 * the encoder's input Surface and on an outside (display) Surface. The context is current on the
 * thread that created it.
 */
public class EglEnv {

    public enum SurfaceType {
        encoder, external
    }

    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLConfig config;
    private EGLSurface pbufferSurface = EGL14.EGL_NO_SURFACE;
    private EGLSurface encoderSurface = EGL14.EGL_NO_SURFACE;
    private EGLSurface externalSurface = EGL14.EGL_NO_SURFACE;

    public EglEnv(int width, int height) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT | EGL14.EGL_WINDOW_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(display, attribList, 0, configs, 0, configs.length, numConfigs, 0) || numConfigs[0] <= 0) {
            throw new RuntimeException("unable to find a RGBA8888 recordable ES2 EGL config");
        }
        config = configs[0];
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        checkEglError("eglCreateContext");
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("null context");
        }
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, Math.max(width, 1), EGL14.EGL_HEIGHT, Math.max(height, 1), EGL14.EGL_NONE};
        pbufferSurface = EGL14.eglCreatePbufferSurface(display, config, surfaceAttribs, 0);
        checkEglError("eglCreatePbufferSurface");
        makeCurrent(pbufferSurface);
    }

    /**
     * Window surface on the encoder's input Surface; frames swapped to it go to the encoder.
     */
    public void initEncoderSurface(Surface surface) {
        encoderSurface = createWindowSurface(surface);
    }

    /**
     * Window surface on a display Surface (play mode).
     */
    public void initExternalSurface(Surface surface) {
        externalSurface = createWindowSurface(surface);
    }

    private EGLSurface createWindowSurface(Surface surface) {
        int[] surfaceAttribs = {EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, surfaceAttribs, 0);
        checkEglError("eglCreateWindowSurface");
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        return eglSurface;
    }

    /**
     * Makes the given window surface current for drawing.
     */
    public void useSurface(SurfaceType type) {
        makeCurrent(surfaceOf(type));
    }

    /**
     * Called once a frame is drawn: the surface's buffer is swapped to its consumer (the encoder
     * or the display).
     */
    public void makeCurrent(SurfaceType type) {
        EGL14.eglSwapBuffers(display, surfaceOf(type));
        checkEglError("eglSwapBuffers");
    }

    /**
     * Timestamp of the next frame swapped to the encoder surface, in nanoseconds.
     */
    public void setPresentationTime(long nsecs) {
        EGLExt.eglPresentationTimeANDROID(display, encoderSurface, nsecs);
        checkEglError("eglPresentationTimeANDROID");
    }

    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            destroySurface(encoderSurface);
            destroySurface(externalSurface);
            destroySurface(pbufferSurface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        encoderSurface = EGL14.EGL_NO_SURFACE;
        externalSurface = EGL14.EGL_NO_SURFACE;
        pbufferSurface = EGL14.EGL_NO_SURFACE;
    }

    private void destroySurface(EGLSurface surface) {
        if (surface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(display, surface);
        }
    }

    private EGLSurface surfaceOf(SurfaceType type) {
        return type == SurfaceType.encoder ? encoderSurface : externalSurface;
    }

    private void makeCurrent(EGLSurface surface) {
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    private static void checkEglError(String msg) {
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }
}

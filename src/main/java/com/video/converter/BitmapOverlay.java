package com.video.converter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Bitmaps blended over the frame, each in its own quad.
 */
public class BitmapOverlay {
    private final EglEnv eglEnv;
    private final ArrayList<Bitmap> bitmaps = new ArrayList<>();
    private final ArrayList<FloatBuffer> quads = new ArrayList<>();
    private final ArrayList<Integer> textures = new ArrayList<>();
    /** Bitmap rows run top-down, so the texture is read with y flipped. */
    private final FloatBuffer texCoords = GlUtil.createFloatBuffer(new float[]{0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f});
    private final float[] identity = new float[16];
    private Texture2dProgram program;

    public BitmapOverlay(EglEnv eglEnv) {
        this.eglEnv = eglEnv;
        Matrix.setIdentityM(identity, 0);
    }

    public void addOverlay(Bitmap bitmap, float[] coords) {
        bitmaps.add(bitmap);
        quads.add(GlUtil.createFloatBuffer(coords));
    }

    public void init() {
        program = new Texture2dProgram(Texture2dProgram.FRAGMENT_SHADER);
        for (Bitmap bitmap : bitmaps) {
            textures.add(GlUtil.loadTexture(bitmap));
        }
    }

    public void draw() {
        program.use();
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        for (int i = 0; i < textures.size(); i++) {
            program.draw(textures.get(i), identity, quads.get(i), texCoords);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glUseProgram(0);
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
        for (int texture : textures) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        }
        textures.clear();
        bitmaps.clear();
        quads.clear();
    }
}

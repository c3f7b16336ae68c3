package com.video.converter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Draws the video texture into each grid cell, over an optional full-frame background image.
 */
public class BackgroundDrawer {
    private final EglEnv eglEnv;
    private final ArrayList<FloatBuffer> cells = new ArrayList<>();
    private FloatBuffer texCoordBuffer = GlUtil.createFloatBuffer(GlUtil.TEX_COORDS);
    private final FloatBuffer fullFrame = GlUtil.createFloatBuffer(GlUtil.VERTICES);
    private final FloatBuffer fullTexCoords = GlUtil.createFloatBuffer(GlUtil.TEX_COORDS);
    private final float[] texMatrix = new float[16];
    private final float[] identity = new float[16];
    private Bitmap background;
    private int backgroundTexture = -1;
    private Texture2dProgram program;

    public BackgroundDrawer(EglEnv eglEnv) {
        this.eglEnv = eglEnv;
        Matrix.setIdentityM(texMatrix, 0);
        Matrix.setIdentityM(identity, 0);
        // Bitmap rows are top-down, so the background texture is sampled with t flipped.
        Matrix.translateM(identity, 0, 0f, 1f, 0f);
        Matrix.scaleM(identity, 0, 1f, -1f, 1f);
    }

    public void setBackground(Context context, int resId) {
        background = BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * Positions of one grid cell.
     */
    public void addCoords(float[] coords) {
        cells.add(GlUtil.createFloatBuffer(coords));
    }

    /**
     * Texture coordinates of the video in every cell.
     */
    public void setCoords(float[] coords) {
        texCoordBuffer = GlUtil.createFloatBuffer(coords);
    }

    public void init() {
        program = new Texture2dProgram(Texture2dProgram.FRAGMENT_SHADER);
        if (background != null) {
            backgroundTexture = GlUtil.loadTexture(background);
            background.recycle();
            background = null;
        }
    }

    public void setMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, texMatrix, 0, 16);
    }

    public void draw(int texture) {
        program.use();
        if (backgroundTexture >= 0) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            program.draw(backgroundTexture, identity, fullFrame, fullTexCoords);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        for (FloatBuffer cell : cells) {
            program.draw(texture, texMatrix, cell, texCoordBuffer);
        }
        GLES20.glUseProgram(0);
    }

    public FloatBuffer getTexCoordBuffer() {
        return texCoordBuffer;
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
        if (backgroundTexture >= 0) {
            GLES20.glDeleteTextures(1, new int[]{backgroundTexture}, 0);
            backgroundTexture = -1;
        }
    }
}

package com.e.a.geometry;

import android.opengl.GLES20;

import com.video.converter.GlUtil;

/**
 * Draws a 2D texture over the whole current surface, e.g. the converter's framebuffer onto the
 * encoder's input surface.
 */
public class FrameDrawer extends ShaderProgram {
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    // Set from initHandles, which runs inside the super constructor, so no initializers here.
    private int positionHandle;
    private int texCoordHandle;
    private int mvpMatrixHandle;
    private int texMatrixHandle;
    private int textureHandle;

    public FrameDrawer() {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    @Override
    protected QuadBuffers createBuffers() {
        return new QuadBuffers(GlUtil.VERTICES, GlUtil.TEX_COORDS);
    }

    @Override
    protected void initHandles() {
        if (programHandle == 0) {
            throw new RuntimeException("failed creating program");
        }
        positionHandle = GLES20.glGetAttribLocation(programHandle, "aPosition");
        GlUtil.checkLocation(positionHandle, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
        GlUtil.checkLocation(texCoordHandle, "aTextureCoord");
        mvpMatrixHandle = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
        GlUtil.checkLocation(mvpMatrixHandle, "uMVPMatrix");
        texMatrixHandle = GLES20.glGetUniformLocation(programHandle, "uTexMatrix");
        GlUtil.checkLocation(texMatrixHandle, "uTexMatrix");
        textureHandle = GLES20.glGetUniformLocation(programHandle, "sTexture");
        GlUtil.checkLocation(textureHandle, "sTexture");
    }

    public void draw(int texture, float[] mvpMatrix, float[] texMatrix) {
        GLES20.glUseProgram(programHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(textureHandle, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixHandle, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, buffers.getVertices());
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, buffers.getTextureCoords());
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, buffers.getVertexCount());
        GlUtil.checkGlError("FrameDrawer draw");
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }
}

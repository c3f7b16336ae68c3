package com.video.converter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

/**
 * Copies the decoder's external (OES) texture into a 2D texture of its own framebuffer, applying
 * the SurfaceTexture's transform, so the later drawers can sample an ordinary 2D texture.
 */
public class OutputRenderer {
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private final EglEnv eglEnv;
    private final int width;
    private final int height;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private final float[] texMatrix = new float[16];
    private int inputTexture = -1;
    private int program = 0;
    private int positionHandle;
    private int texCoordHandle;
    private int texMatrixHandle;
    private int textureHandle;
    private int framebufferId = -1;
    private int outputTexture = -1;

    public OutputRenderer(EglEnv eglEnv, int width, int height) {
        this.eglEnv = eglEnv;
        this.width = width;
        this.height = height;
        Matrix.setIdentityM(texMatrix, 0);
    }

    public void setVertices(float[] vertices) {
        vertexBuffer = GlUtil.createFloatBuffer(vertices);
    }

    public void setTexCoords(float[] coords) {
        texCoordBuffer = GlUtil.createFloatBuffer(coords);
    }

    public void init() {
        program = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        if (program == 0) {
            throw new RuntimeException("failed creating program");
        }
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        GlUtil.checkLocation(positionHandle, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
        GlUtil.checkLocation(texCoordHandle, "aTextureCoord");
        texMatrixHandle = GLES20.glGetUniformLocation(program, "uTexMatrix");
        GlUtil.checkLocation(texMatrixHandle, "uTexMatrix");
        textureHandle = GLES20.glGetUniformLocation(program, "sTexture");
        GlUtil.checkLocation(textureHandle, "sTexture");

        outputTexture = GlUtil.createTexture();
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        int[] framebuffers = new int[1];
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        framebufferId = framebuffers[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, outputTexture, 0);
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("output framebuffer is not complete");
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GlUtil.checkGlError("OutputRenderer init");
    }

    /**
     * The SurfaceTexture's transform for the next copy.
     */
    public void setMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, texMatrix, 0, 16);
    }

    public void setInputTexture(int oesTexture) {
        inputTexture = oesTexture;
    }

    /**
     * Draws the input into the framebuffer and returns the 2D texture that holds the result.
     */
    public int drawToTexture() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, inputTexture);
        GLES20.glUniform1i(textureHandle, 0);
        GLES20.glUniformMatrix4fv(texMatrixHandle, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError("OutputRenderer draw");
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return outputTexture;
    }

    public void release() {
        if (program > 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        if (outputTexture >= 0) {
            GLES20.glDeleteTextures(1, new int[]{outputTexture}, 0);
            outputTexture = -1;
        }
        if (framebufferId >= 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
            framebufferId = -1;
        }
    }
}

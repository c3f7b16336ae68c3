package com.video.converter;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * The shader program the drawers share: a quad of 2D positions sampling a GL_TEXTURE_2D through a
 * texture-coordinate matrix. A drawer may give its own fragment shader, which samples sTexture at
 * vTextureCoord.
 */
class Texture2dProgram {
    static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";
    static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    int program;
    private final int positionHandle;
    private final int texCoordHandle;
    private final int texMatrixHandle;
    private final int textureHandle;

    Texture2dProgram(String fragmentShader) {
        program = GlUtil.createProgram(VERTEX_SHADER, fragmentShader);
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
    }

    /**
     * Makes the program current; a drawer with its own uniforms sets them after this.
     */
    void use() {
        GLES20.glUseProgram(program);
    }

    /**
     * Draws one quad (4 vertices, triangle strip) with the program in use.
     */
    void draw(int texture, float[] texMatrix, FloatBuffer positions, FloatBuffer texCoords) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(textureHandle, 0);
        GLES20.glUniformMatrix4fv(texMatrixHandle, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, positions);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError("glDrawArrays");
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    void release() {
        if (program > 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}

package com.video.converter;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Fills the strips around the video with a blurred copy of the frame. Each strip is given by
 * setPositions and setTexCoords and taken by init; setScale sets the blur step in texture units.
 */
public class WatermarkDrawer {
    private static final String BLUR_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform vec2 uScale;\n" +
            "void main() {\n" +
            "    vec4 sum = vec4(0.0);\n" +
            "    for (int x = -2; x <= 2; x++) {\n" +
            "        for (int y = -2; y <= 2; y++) {\n" +
            "            sum += texture2D(sTexture, vTextureCoord + vec2(float(x), float(y)) * uScale);\n" +
            "        }\n" +
            "    }\n" +
            "    gl_FragColor = sum / 25.0;\n" +
            "}\n";

    private final EglEnv eglEnv;
    private final Context context;
    private final ArrayList<FloatBuffer> positions = new ArrayList<>();
    private final ArrayList<FloatBuffer> texCoords = new ArrayList<>();
    private FloatBuffer pendingPositions;
    private FloatBuffer pendingTexCoords;
    private final float[] texMatrix = new float[16];
    private float scaleX = 0f;
    private float scaleY = 0f;
    private Texture2dProgram program;
    private int scaleHandle;

    public WatermarkDrawer(EglEnv eglEnv, Context context) {
        this.eglEnv = eglEnv;
        this.context = context;
        Matrix.setIdentityM(texMatrix, 0);
    }

    public void setPositions(float[] coords) {
        pendingPositions = GlUtil.createFloatBuffer(coords);
    }

    public void setTexCoords(float[] coords) {
        pendingTexCoords = GlUtil.createFloatBuffer(coords);
    }

    /**
     * Takes the strip set last; the program is built by the first call.
     */
    public void init() {
        if (program == null) {
            program = new Texture2dProgram(BLUR_SHADER);
            scaleHandle = GLES20.glGetUniformLocation(program.program, "uScale");
            GlUtil.checkLocation(scaleHandle, "uScale");
        }
        positions.add(pendingPositions);
        texCoords.add(pendingTexCoords);
    }

    public void setScale(float sx, float sy) {
        scaleX = sx;
        scaleY = sy;
    }

    public void setMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, texMatrix, 0, 16);
    }

    public void draw(int texture) {
        program.use();
        GLES20.glUniform2f(scaleHandle, scaleX, scaleY);
        for (int i = 0; i < positions.size(); i++) {
            program.draw(texture, texMatrix, positions.get(i), texCoords.get(i));
        }
        GLES20.glUseProgram(0);
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
        positions.clear();
        texCoords.clear();
    }
}

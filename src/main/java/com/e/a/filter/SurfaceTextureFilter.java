/*
 * Decodes a video through a SurfaceDecoder into a SurfaceTexture and draws each frame blended over
 * a second 2D texture, using the fragment shader loaded from the front.glsl asset. init creates
 * the decoder and coordinate buffers. setup builds the program, the external texture, the
 * SurfaceTexture and its Surface, then configures the decoder to loop into that Surface. On each
 * cycle update advances the decoder and sets textureUpdated, and drawFrame latches the new image
 * and draws it; onFrameAvailable runs on another thread and shares lock with drawFrame.
 */
package com.e.a.filter;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.video.converter.BaseFilter;
import com.video.converter.EglEnv;
import com.video.converter.GlUtil;
import com.video.converter.SurfaceDecoder;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class SurfaceTextureFilter extends BaseFilter implements SurfaceTexture.OnFrameAvailableListener {
    private int programHandle;
    private int positionHandle;
    private int texCoordHandle;
    private int bgTexCoordHandle;
    private int viewMatrixHandle;
    private int texMatrixHandle;
    private int bgTexMatrixHandle;
    private int textureHandle;
    private int secondTextureHandle;
    private int channelHandle;
    private int offsetXHandle;
    private int offsetYHandle;
    private FloatBuffer texCoordBuffer;
    /**
     * Static, so the first instance's init creates it and all later instances share it.
     */
    private static FloatBuffer defaultTexCoords;

    SurfaceTexture surfaceTexture;
    SurfaceDecoder pipeline;
    Surface surface;
    String label;

    Object lock = new Object();
    /**
     * Value sent to the shader's channel uniform; updateChannel sets it to 0, 1 or 2.
     */
    int channel = 1;

    private float[] viewMatrix = new float[16];

    private float[] texMatrix = new float[16];

    private int textureId = -1;

    /**
     * Starting values, which setup replaces with 10 pixels in texture units when the video size is
     * known.
     */
    private float offsetX = 0.01f;
    private float offsetY = 0.01f;

    // first frame.
    private boolean needsFirstFrame = false;
    /**
     * update writes textureUpdated and drawFrame reads it; onFrameAvailable sets frameAvailable
     * and drawFrame clears it; drawn becomes true after the first draw, so later calls without a
     * new image redraw the last one.
     */
    boolean textureUpdated = false;
    boolean frameAvailable = false;
    boolean drawn = false;

    private String shaderSource;

    public SurfaceTextureFilter(EglEnv env, Context ctx) {
        super(env);
        Matrix.setIdentityM(texMatrix, 0);
        Matrix.setIdentityM(viewMatrix, 0);
        shaderSource = GlUtil.loadAsset(ctx, "front.glsl");
    }

    public void setNeedsFirstFrame(boolean firstFrame) {
        needsFirstFrame = firstFrame;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Coordinates set here feed the aPosition attribute, so they place the quad; four pairs are
     * drawn as a triangle strip.
     */
    public void setTexCoords(float[] coords) {
        texCoordBuffer = GlUtil.createFloatBuffer(coords);
    }

    /**
     * Skips drawing only until the first frame has been drawn; after that, a call with no new
     * image redraws the texture's current contents. texId is bound to unit 1 with alphaTexCoords
     * transformed by transform, while the video sits on unit 0 with the SurfaceTexture's matrix.
     */
    public void drawFrame(int texId, FloatBuffer alphaTexCoords, float[] transform) {
        synchronized (lock) {
            if (!textureUpdated) {
                frameAvailable = false;
                if (!drawn) {
                    return;
                }
            } else {
                // Latches the newest decoded frame into textureId; this must run on the thread
                // that owns the GL context, which is why it happens here and not in
                // onFrameAvailable.
                surfaceTexture.updateTexImage();
                frameAvailable = false;
            }
        }

        drawn = true;

        GlUtil.checkGlError("drawFrame start");

        // The SurfaceTexture matrix corrects the orientation and cropping of the latched frame and
        // is applied to aTextureCoord in the vertex shader.
        surfaceTexture.getTransformMatrix(texMatrix);

        GLES20.glUseProgram(programHandle);
        GlUtil.checkGlError("glUseProgram");

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA); // 半透明效果

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(textureHandle, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
        GLES20.glUniform1i(secondTextureHandle, 1);

        GLES20.glUniform1i(channelHandle, channel);
        // Both offsets are sent as vec2 values, one along x and one along y.
        GLES20.glUniform2f(offsetXHandle, offsetX, 0);
        GLES20.glUniform2f(offsetYHandle, 0, offsetY);

        // Enable the "aPosition" vertex attribute.
        GLES20.glEnableVertexAttribArray(positionHandle);
        GlUtil.checkGlError("glEnableVertexAttribArray");

        // Connect texCoordBuffer to "aPosition".
        int coordsPerVertex = 2;
        int vertexStride = 0;
        GLES20.glVertexAttribPointer(positionHandle, coordsPerVertex,
                GLES20.GL_FLOAT, false, vertexStride, texCoordBuffer);
        GlUtil.checkGlError("glVertexAttribPointer");

        // aTextureCoord always uses the shared default coordinates, while aBgTextureCoord uses the
        // caller's.
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, defaultTexCoords);

        GLES20.glEnableVertexAttribArray(bgTexCoordHandle);
        GLES20.glVertexAttribPointer(bgTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, alphaTexCoords);


        GLES20.glUniformMatrix4fv(viewMatrixHandle, 1, false, viewMatrix, 0);

        GLES20.glUniformMatrix4fv(bgTexMatrixHandle, 1, false, transform, 0);

        GLES20.glUniformMatrix4fv(texMatrixHandle, 1, false, texMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError("glDrawArrays");

        // Disable vertex data
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glDisableVertexAttribArray(bgTexCoordHandle);

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glUseProgram(0);

    }

    @Override
    public void init() {
        // Created here but configured in setup, which needs the Surface made there.
        pipeline = new SurfaceDecoder();
        // A buffer given earlier through setTexCoords is kept; only a missing one gets the
        // default.
        if (null == texCoordBuffer)
            texCoordBuffer = GlUtil.createFloatBuffer(GlUtil.TEX_COORDS);
        if (null == defaultTexCoords)
            defaultTexCoords = GlUtil.createFloatBuffer(GlUtil.DEFAULT_TEX_COORDS);
        super.init();
    }

    @Override
    public void setup() {

        String vertexSource = "uniform mat4 uBgTexMatrix;\n" +
                "uniform mat4 uTexMatrix;\n" +
                "uniform mat4 uVerMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "attribute vec4 aBgTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "varying vec2 vTextureCoord0;\n" +
                "void main() {\n" +
                "    gl_Position = uVerMatrix * aPosition;\n" +
                "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                "    vTextureCoord0 = (uBgTexMatrix * aBgTextureCoord).xy;\n" +
                "}\n";

        // The vertex shader here is paired with the asset source read in the constructor.
        programHandle = GlUtil.createProgram(vertexSource, shaderSource);
        if (programHandle == 0) {
            throw new RuntimeException("failed creating program");
        }

        positionHandle = GLES20.glGetAttribLocation(programHandle, "aPosition");
        GlUtil.checkLocation(positionHandle, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
        GlUtil.checkLocation(texCoordHandle, "aTextureCoord");
        bgTexCoordHandle = GLES20.glGetAttribLocation(programHandle, "aBgTextureCoord");
        GlUtil.checkLocation(bgTexCoordHandle, "aTextureCoord");

        viewMatrixHandle = GLES20.glGetUniformLocation(programHandle, "uVerMatrix");
        GlUtil.checkLocation(viewMatrixHandle, "uVerMatrix");
        texMatrixHandle = GLES20.glGetUniformLocation(programHandle, "uTexMatrix");
        GlUtil.checkLocation(texMatrixHandle, "uTexMatrix");
        bgTexMatrixHandle = GLES20.glGetUniformLocation(programHandle, "uBgTexMatrix");
        GlUtil.checkLocation(texMatrixHandle, "uBgTexMatrix");

        channelHandle = GLES20.glGetUniformLocation(programHandle, "channel");
        GlUtil.checkLocation(textureHandle, "channel");

        textureHandle = GLES20.glGetUniformLocation(programHandle, "inputImageTexture");
        GlUtil.checkLocation(textureHandle, "mInputImageTextureHandle");

        secondTextureHandle = GLES20.glGetUniformLocation(programHandle, "inputImageTexture0");
        GlUtil.checkLocation(textureHandle, "mInputImageTextureHandle");

        offsetXHandle = GLES20.glGetUniformLocation(programHandle, "offsetX");
        offsetYHandle = GLES20.glGetUniformLocation(programHandle, "offsetY");

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GlUtil.checkGlError("glBindTexture mTextureID");

        // Can't do mipmapping with an external texture
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER,
                GL10.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER,
                GL10.GL_NEAREST);
        // Clamp to edge is the only option
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S,
                GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T,
                GL10.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameter");

        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        // The decoder renders into this Surface, and each frame it produces triggers
        // onFrameAvailable.
        surface = new Surface(surfaceTexture);

        pipeline.configure(surface, label);
        pipeline.setLoop(true);

        int height = pipeline.getVideoHeight();
        if (height > 0) {
            // Converts 10 pixels to texture units: a height of 720 gives 10/720, about 0.0139,
            // while a size of 0 keeps the starting 0.01.
            offsetY = 10f / height;
        }
        int width = pipeline.getVideoWidth();
        if (width > 0) {
            offsetX = 10f / width;
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (lock) {
            frameAvailable = true;
            lock.notifyAll();
        }
    }

    @Override
    public void update() {
        // With needsFirstFrame set, the first call blocks in waitForFrame and then forces a latch.
        // Later calls feed two input samples per cycle and let drainOutput's result decide whether
        // drawFrame latches.
        if (needsFirstFrame) {
            // 待第一帧绘制好，再进行合成
            waitForFrame();
            textureUpdated = true;
            needsFirstFrame = false;
        } else {
            pipeline.feedInput();
            pipeline.feedInput();
            textureUpdated = pipeline.drainOutput();
        }
    }

    /**
     * Spins without sleeping, polling isOutputEos until it returns true, and throws
     * RuntimeException after 3000 ms.
     */
    void waitForFrame() {
        long start = System.currentTimeMillis();
        while (true) {
            if (System.currentTimeMillis() - start > 3000) {
                throw new RuntimeException("frame wait timed out");
            }
            boolean eos = pipeline.isOutputEos();
            if (eos) {
                break;
            }
        }
    }

    public void release() {
        if (programHandle > 0) {
            GLES20.glDeleteProgram(programHandle);
        }
        // textureId stays -1 until setup creates the texture, so deletion is skipped when setup
        // never ran.
        if (textureId >= 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        if (pipeline != null) {
            pipeline.release();
        }
        surface.release();
    }

    /**
     * Only rgba is read: red above 0.8 gives 0, otherwise blue above 0.8 gives 2, otherwise the
     * result is 1. Red is tested first, so {0.9, 0, 0.9, 1} gives 0 and {0.1, 0.2, 0.95, 1} gives
     * 2.
     */
    public void updateChannel(float x, float y, float[] rgba) {
        if (rgba[0] > 0.8f) {
            channel = 0;
        } else if (rgba[2] > 0.8f) {
            channel = 2;
        } else {
            channel = 1;
        }
    }

}

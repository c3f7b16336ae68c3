/*
 * Plays a list of image files as a looping animation over a quad. setFrames resets the state and
 * starts a background thread (run) that decodes each file into bitmaps. draw, on the GL thread,
 * uploads one decoded bitmap per call until all are textures, then picks the frame from elapsed
 * time at 25 fps. The two threads share lastIndex, loadedCount, allLoaded and ready, which change
 * under the lock on this.
 */
package com.e.a.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;

import com.video.converter.BaseFilter;
import com.video.converter.EglEnv;
import com.video.converter.GlUtil;

import java.nio.FloatBuffer;

public class TextureSequenceFilter extends BaseFilter implements Runnable {
    private int programHandle;
    private int positionHandle;
    private int texCoordHandle;

    /**
     * t is 1 at the bottom vertices and 0 at the top, the reverse of the vertex y axis.
     */
    float[] texCoords = new float[]{
            0.0f, 1.0f,     // 0 bottom left
            1.0f, 1.0f,     // 1 bottom right
            0.0f, 0.0f,     // 2 top left
            1.0f, 0.0f      // 3 top right
    };

    FloatBuffer texCoordBuffer = GlUtil.createFloatBuffer(texCoords);
    FloatBuffer vertexBuffer;

    int[] textureIds;
    String[] paths;
    Bitmap[] bitmaps;

    /**
     * lastIndex is the index of the last decoded bitmap and loadedCount the index of the last
     * uploaded texture; both start at -1, so n frames means an index of n - 1.
     */
    int lastIndex = -1;
    int loadedCount = -1;
    int frameIndex = 0;
    boolean allLoaded = false;
    boolean ready = false;
    int fps = 25;
    /**
     * Placeholder until loading finishes, when it becomes 1000 / fps, for example 40 ms at 25 fps.
     */
    float frameDurationMs = 1f;
    long elapsedMs = 0;
    boolean firstFrame = true;
    long startMs;

    long loadStartMs = 0;

    public TextureSequenceFilter(EglEnv env) {
        super(env);
    }

    /**
     * Failed or null paths are skipped, so decoded frames are packed at the front of bitmaps and
     * textureIds. vertexCoords should hold four x, y pairs, as draw reads four vertices of two
     * floats each.
     */
    public void setFrames(String[] images, float[] vertexCoords) {
        if (null == images) return;
        synchronized (this) {
            lastIndex = -1;
            loadedCount = -1;
            frameIndex = 0;
            allLoaded = false;
            ready = false;
            frameDurationMs = 1f;
            firstFrame = true;
        }
        paths = images;
        textureIds = new int[paths.length];
        bitmaps = new Bitmap[paths.length];
        for (int i = 0; i < textureIds.length; i++) {
            textureIds[i] = -1;
            bitmaps[i] = null;
        }
        vertexBuffer = GlUtil.createFloatBuffer(vertexCoords);
        // Each call starts its own decoding thread, which reads paths as set here.
        new Thread(this).start();
    }

    private void updateFrameIndex() {
        if (firstFrame) {
            startMs = System.currentTimeMillis();
            elapsedMs = 0;
            firstFrame = false;
        } else {
            elapsedMs = (System.currentTimeMillis() - startMs);
        }

        // Frames advance by time, not by calls: at 40 ms per frame with 10 textures (loadedCount
        // 9), 500 ms gives 500 / 40 = 12, and 12 % 10 = 2.
        int index = (int) (elapsedMs / frameDurationMs) % (loadedCount + 1);
        frameIndex = index;
    }

    @Override
    protected void setup() {
        String vertexSource = "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "    gl_Position = aPosition;\n" +
                "    vTextureCoord = aTextureCoord.xy;\n" +
                "}\n";
        String fragmentSource = "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform sampler2D  sTexture;\n" +
                "void main() {\n" +
                "    gl_FragColor = texture2D(sTexture, vTextureCoord);" +
                "}\n";

        programHandle = GlUtil.createProgram(vertexSource, fragmentSource);
        if (programHandle == 0) {
            throw new RuntimeException("failed creating program");
        }
        positionHandle = GLES20.glGetAttribLocation(programHandle, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
    }

    @Override
    public void draw() {
        super.draw();
        if (!ready) {
            loadNextTexture();
            return;
        }
        // loadedCount is an index, so drawing starts only when it is at least 1.
        if (loadedCount <= 0) {
            return;
        }
        updateFrameIndex();

        GLES20.glUseProgram(programHandle);
        GLES20.glEnable(GLES20.GL_BLEND);
        // GL_ONE as the source factor treats the texture colors as already multiplied by alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GlUtil.checkGlError("glUseProgram");
        GLES20.glEnableVertexAttribArray(positionHandle);
        GlUtil.checkGlError("glEnableVertexAttribArray");
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GlUtil.checkGlError("glEnableVertexAttribArray");

        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GlUtil.checkGlError("glVertexAttribPointer");

        int textureId = textureIds[frameIndex];
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GlUtil.checkGlError("glVertexAttribPointer");

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError("glDrawArrays");

        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    private void loadNextTexture() {
        // -1 means nothing has been uploaded yet, so the load is timed from the first call.
        if (loadedCount == -1) {
            loadStartMs = System.currentTimeMillis();
        }
        Bitmap bitmap;
        synchronized (this) {
            // The decoder thread has nothing new ready; if it has also finished, every decoded
            // bitmap is already a texture.
            if (loadedCount >= lastIndex) {
                if (allLoaded) {
                    ready = true;
                    frameDurationMs = 1000f / (float) (fps);
                }
                return;
            }
            loadedCount++;
            bitmap = bitmaps[loadedCount];
        }
        // The upload runs outside the lock so the decoder thread is not blocked during the GL
        // call; the bitmap is recycled right after, so bitmaps keeps recycled entries.
        int id = GlUtil.loadTexture(bitmap);
        bitmap.recycle();
        synchronized (this) {
            textureIds[loadedCount] = id;
            if (allLoaded && loadedCount == lastIndex) {
                ready = true;
            }
        }
        if (ready) {
            Log.e("avtrace", "loadTextureFinish task time" + (System.currentTimeMillis() - loadStartMs));
            //加载贴纸的时候默认25fps
            frameDurationMs = 1000f / (float) (fps);
        }
    }

    @Override
    public void run() {
        if (paths == null) {
            return;
        }
        // Each decoded image is appended under the lock, so loadNextTexture never sees lastIndex
        // before its bitmap is stored.
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
            if (path != null) {
                Bitmap image = BitmapFactory.decodeFile(path);
                if (image != null) {
                    synchronized (this) {
                        lastIndex++;
                        bitmaps[lastIndex] = image;
                    }
                }
            }
        }
        synchronized (this) {
            // Marks decoding as done so loadNextTexture can set ready once every decoded bitmap is
            // uploaded.
            allLoaded = true;
        }
    }
}

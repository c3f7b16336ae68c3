/*
 * Base for a compiled GL program with its quad buffers; the constructor compiles the sources, then
 * asks the subclass for buffers and handles.
 */
package com.e.a.geometry;

import android.opengl.GLES20;

import com.video.converter.GlUtil;

public abstract class ShaderProgram {

    protected int programHandle;

    protected QuadBuffers buffers;

    public ShaderProgram(String vertex, String fragment) {
        // createBuffers and initHandles run inside this constructor, before the subclass's own
        // field initializers.
        programHandle = GlUtil.createProgram(vertex, fragment);
        buffers = createBuffers();
        initHandles();
    }

    protected abstract QuadBuffers createBuffers();

    protected abstract void initHandles();

    public void release() {
        GLES20.glDeleteProgram(programHandle);
        programHandle = -1;
    }

}

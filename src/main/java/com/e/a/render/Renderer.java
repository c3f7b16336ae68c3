/*
 * Contract for a renderer: init, size, draw one texture per call, release.
 */
package com.e.a.render;

public interface Renderer {
    void init();

    void setSize(int width, int height);

    int drawFrame(int texId, float[] texTransform, int order, int chromaKey, boolean alphaDivided);

    void release();
}

/*
 * Holds the vertex and texture coordinate buffers for one shape, counting two floats per vertex.
 */
package com.e.a.geometry;

import com.video.converter.GlUtil;

import java.nio.FloatBuffer;

public class QuadBuffers {
    private int vertexCount;
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;

    public QuadBuffers(float[] vertices, float[] texture) {
        setVertices(vertices);
        setTextureCoords(texture);
    }

    public void setVertices(float[] vertices) {
        vertexBuffer = GlUtil.createFloatBuffer(vertices);
        // Eight floats give 4 vertices; an odd length drops its last float from the count.
        vertexCount = vertices.length / 2;
    }

    public void setTextureCoords(float[] texture) {
        textureBuffer = GlUtil.createFloatBuffer(texture);
    }

    public FloatBuffer getVertices() {
        return vertexBuffer;
    }

    public FloatBuffer getTextureCoords() {
        return textureBuffer;
    }

    public int getVertexCount() {
        return vertexCount;
    }

}

/*
 * Wraps an encoding MediaCodec whose format a subclass supplies through createFormat. configure
 * must run before start, and start before feeding or draining, since each step uses objects the
 * previous one created. Input arrives either through the Surface passed to configure or as copied
 * chunks through feedChunk. Output is drained one buffer at a time, and the previous buffer goes
 * back to the codec on the next call.
 */
package com.e.a.encode;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.dalravik.mix.BufferPools;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class MediaEncoder {
    String mimeType;
    MediaCodec codec;
    Surface surface;
    MediaFormat format;
    ByteBuffer[] inputBuffers;
    ByteBuffer[] outputBuffers;
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    int outputIndex = -1;

    public MediaEncoder(String mime, Surface inputSurface) {
        mimeType = mime;
        surface = inputSurface;
    }

    public void configure() throws IOException {
        codec = MediaCodec.createEncoderByType(mimeType);
        format = createFormat();
        codec.configure(format, surface, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    public void start() {
        codec.start();
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
    }

    public boolean feedChunk(BufferPools.PooledBuffer chunk) {
        if (chunk == null) {
            return false;
        }

        // Waits up to 10 ms for a free input buffer; false means the chunk was not queued and must
        // be offered again.
        int index = codec.dequeueInputBuffer(10000);
        if (index < 0) {
            return false;
        }

        ByteBuffer buffer = inputBuffers[index];
        buffer.put(chunk.data, chunk.info.offset, chunk.info.size);
        // flip sets the limit to the bytes just copied and moves the position back to 0.
        buffer.flip();
        codec.queueInputBuffer(index, 0, chunk.info.size, chunk.info.presentationTimeUs, chunk.info.flags);

        return true;

    }

    /**
     * Returns an encoded buffer whose metadata is in getBufferInfo, or null when the codec reports
     * a buffer change, a format change or no output within 10 ms. The buffer is valid only until
     * the next call, which releases it.
     */
    public ByteBuffer getOutputBuffer() {
        releaseOutput();
        int index = codec.dequeueOutputBuffer(bufferInfo, 10000);
        switch (index) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                outputBuffers = codec.getOutputBuffers();
                return null;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                return null;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return null;
            default:
                outputIndex = index;
                return outputBuffers[index];
        }
    }

    public MediaCodec.BufferInfo getBufferInfo() {
        return bufferInfo;
    }

    public void releaseOutput() {
        if (outputIndex < 0) {
            return;
        }
        codec.releaseOutputBuffer(outputIndex, false);
        outputIndex = -1;
    }

    /** Stops the codec and frees it; does nothing before configure. */
    public void release() {
        if (codec == null) {
            return;
        }
        codec.stop();
        codec.release();
        codec = null;
    }

    protected abstract MediaFormat createFormat();
}

/*
 * A pooled unit of audio: a MediaCodec.BufferInfo plus a 4096-byte array, which is one
 * FrameAssembler frame of 1024 four-byte samples. reset clears the info but leaves the bytes.
 */
package com.dalravik.mix;

import android.media.MediaCodec;

public class BufferPools {
    public static class PooledBuffer {
        public MediaCodec.BufferInfo info;
        public byte[] data;

        public PooledBuffer() {
            info = new MediaCodec.BufferInfo();
            data = new byte[4096];
        }

        public void reset() {
            info.size = 0;
            info.flags = 0;
            info.offset = 0;
            info.presentationTimeUs = 0;
        }
    }
}

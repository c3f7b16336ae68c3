package com.video.converter;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.e.media.util.AudioUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the first video track of a file into an output Surface, one sample in and at most one
 * frame out per step, within an optional time range. The file's first audio format is kept for
 * the muxer.
 */
public class SurfaceDecoder {
    private static final int TIMEOUT_US = 10000;

    MediaExtractor extractor;
    MediaCodec codec;
    ByteBuffer[] inputBuffers;
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    MediaFormat audioFormat;
    boolean inputEos;
    boolean outputEos;
    boolean looping = false;
    long startUs = 0;
    long endUs = -1;
    long durationUs = 0;
    long presentationTimeUs = 0;
    int videoWidth = 0;
    int videoHeight = 0;

    public void setLoop(boolean loop) {
        this.looping = loop;
    }

    /**
     * Decodes only samples from startUs to endUs; an endUs of 0 or less means to the end.
     */
    public void setRange(long startUs, long endUs) {
        this.startUs = startUs;
        this.endUs = endUs;
    }

    /**
     * Throws when the file cannot be read or has no video track.
     */
    public void configure(Surface output, String path) {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            int audioTrack = AudioUtils.findTrackIndex(extractor, "audio/");
            if (audioTrack >= 0) {
                audioFormat = extractor.getTrackFormat(audioTrack);
            }
            int videoTrack = AudioUtils.findTrackIndex(extractor, "video/");
            if (videoTrack < 0) {
                throw new RuntimeException("no video track in " + path);
            }
            extractor.selectTrack(videoTrack);
            if (startUs > 0) {
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            MediaFormat format = extractor.getTrackFormat(videoTrack);
            videoWidth = format.containsKey(MediaFormat.KEY_WIDTH) ? format.getInteger(MediaFormat.KEY_WIDTH) : 0;
            videoHeight = format.containsKey(MediaFormat.KEY_HEIGHT) ? format.getInteger(MediaFormat.KEY_HEIGHT) : 0;
            durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, output, null, 0);
            codec.start();
            inputBuffers = codec.getInputBuffers();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Feeds one sample and drains one output; true when a frame was rendered to the Surface.
     */
    public boolean step() {
        feedInput();
        return drainOutput();
    }

    /**
     * Queues at most one sample. Past the range or the file's end, a looping decoder starts over
     * from startUs; otherwise end of stream is queued.
     */
    public void feedInput() {
        if (codec == null || inputEos) {
            return;
        }
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return;
        }
        ByteBuffer buffer = inputBuffers[index];
        buffer.clear();
        int size = extractor.readSampleData(buffer, 0);
        long time = extractor.getSampleTime();
        if (size < 0 || (endUs > 0 && time > endUs)) {
            if (looping) {
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                codec.queueInputBuffer(index, 0, 0, 0, 0);
            } else {
                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                inputEos = true;
            }
            return;
        }
        codec.queueInputBuffer(index, 0, size, time, 0);
        extractor.advance();
    }

    /**
     * Takes at most one output buffer and renders it when it holds a frame. Returns true when a
     * frame was sent to the Surface.
     */
    public boolean drainOutput() {
        if (codec == null || outputEos) {
            return false;
        }
        int index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
        if (index < 0) {
            return false;
        }
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            outputEos = true;
        }
        boolean render = bufferInfo.size != 0 && bufferInfo.presentationTimeUs >= startUs;
        if (render) {
            presentationTimeUs = bufferInfo.presentationTimeUs;
        }
        codec.releaseOutputBuffer(index, render);
        return render;
    }

    public boolean isOutputEos() {
        return outputEos;
    }

    public long getPresentationTimeNs() {
        return presentationTimeUs * 1000L;
    }

    /**
     * Share of the range decoded so far, from the last rendered frame's time; 0 when the range's
     * length is unknown.
     */
    public float getProgress() {
        long end = endUs > 0 ? endUs : durationUs;
        if (end <= startUs) {
            return 0f;
        }
        return (presentationTimeUs - startUs) / (float) (end - startUs);
    }

    /**
     * The file's first audio track format, or null when it has none.
     */
    public MediaFormat getAudioFormat() {
        return audioFormat;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void release() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }
}

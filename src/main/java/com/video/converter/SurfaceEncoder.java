package com.video.converter;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An H.264 encoder fed through its input Surface, and the MP4 muxer it writes to. The audio track
 * is declared up front and added when the encoder reports its video format, since the muxer needs
 * every track before it starts; audio samples are written after the video.
 */
public class SurfaceEncoder {
    private static final String TAG = "SurfaceEncoder";
    private static final String MIME_TYPE = "video/avc";
    private static final int TIMEOUT_US = 10000;
    /** How long drainEncoder(true) waits for more output before giving up on end of stream. */
    private static final long EOS_WAIT_MS = 1000;

    private MediaCodec encoder;
    private Surface inputSurface;
    private MediaMuxer muxer;
    private MediaFormat audioFormat;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted = false;
    private boolean audioEnded = false;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public void configure(String outPath, int width, int height, int frameRate, int iFrameInterval, int bitRate) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = encoder.createInputSurface();
        encoder.start();
        muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public void addAudioTrack(MediaFormat format) {
        audioFormat = format;
    }

    /**
     * Moves the encoder's pending output into the muxer. With endOfStream the input is ended
     * first and the output is drained to its end of stream.
     */
    public void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            encoder.signalEndOfInputStream();
        }
        long deadline = System.currentTimeMillis() + EOS_WAIT_MS;
        while (true) {
            int index = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                }
                if (System.currentTimeMillis() > deadline) {
                    Log.e(TAG, "no end of stream from the video encoder");
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                videoTrack = muxer.addTrack(encoder.getOutputFormat());
                if (audioFormat != null) {
                    audioTrack = muxer.addTrack(audioFormat);
                }
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                deadline = System.currentTimeMillis() + EOS_WAIT_MS;
                ByteBuffer data = encoder.getOutputBuffer(index);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The config data went to the muxer with the format.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0 && muxerStarted) {
                    data.position(bufferInfo.offset);
                    data.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(videoTrack, data, bufferInfo);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Writes one audio sample. Codec config buffers are skipped; last marks the end of the audio,
     * after which nothing more is written.
     */
    public void writeSampleData(ByteBuffer buffer, MediaCodec.BufferInfo info, boolean last) {
        if (audioEnded) {
            return;
        }
        if (last) {
            audioEnded = true;
        }
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 || info.size <= 0) {
            return;
        }
        if (!muxerStarted || audioTrack < 0) {
            return;
        }
        buffer.position(info.offset);
        buffer.limit(info.offset + info.size);
        muxer.writeSampleData(audioTrack, buffer, info);
    }

    public void stopAndRelease() {
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (muxer != null) {
            if (muxerStarted) {
                muxer.stop();
            }
            muxer.release();
            muxer = null;
        }
    }
}

/*
 * Plays the first audio track of a media source: MediaExtractor reads compressed samples,
 * MediaCodec decodes them, and AudioTrack plays the PCM output. prepare must succeed before
 * startPlayback, because it creates the extractor and codec and fills in the sample rate, channel
 * mask, encoding and buffer size that runPlayback uses. The playback thread calls feedInput and
 * nextOutputBuffer in turn, and the two share bufferInfo, outputIndex and the end-of-stream flags
 * through fields. The playback loop reads the stop flag, and the pause flag with its lock, on each
 * pass, and when the loop ends it releases the track, codec and extractor.
 */
package com.e.a.decode;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioDecoder {

    String dataSource;
    MediaExtractor extractor;
    MediaCodec codec;
    ByteBuffer[] inputBuffers;
    ByteBuffer[] outputBuffers;
    MediaFormat format;
    boolean inputEos;
    boolean outputEos;
    /**
     * Wait passed to each dequeue call, in microseconds: 1000 is 1 ms, so feeding and draining
     * return quickly when the codec has no buffer ready.
     */
    int timeoutUs = 1000;
    int trackIndex = -1;

    boolean stopped = false;
    boolean paused = false;

    /**
     * After readFormat these three hold AudioTrack arguments rather than raw track values:
     * channelCount becomes a CHANNEL_OUT mask, and missing values are replaced with defaults.
     */
    int sampleRate = 0;
    int channelCount = 0;
    int pcmEncoding = 0;

    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    int outputIndex = -1;

    int minBufferSize = 0;

    Object lock = new Object();
    /**
     * When true, feedInput rewinds to the start at end of file instead of signaling end of stream,
     * so the end of the file never sets outputEos.
     */
    boolean looping = false;


    public AudioDecoder(String dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Returns 0 on success and -1 when no track has an audio/ MIME type, the format is null or no
     * decoder is created; errors opening the source are thrown as IOException.
     */
    public int prepare() throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(dataSource);
        trackIndex = findTrack(extractor, "audio/");
        if (trackIndex < 0) {
            return -1;
        }
        extractor.selectTrack(trackIndex);
        format = extractor.getTrackFormat(trackIndex);
        if (format == null) {
            return -1;
        }
        codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        if (codec == null) {
            return -1;
        }
        codec.configure(format, null, null, 0);
        codec.start();
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
        readFormat();
        return 0;
    }

    private void readFormat() {
        try {
            // getInteger throws when the key is absent, so each catch leaves 0 for the defaults
            // below to replace.
            sampleRate = Integer.valueOf(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        } catch (Exception e) {
            sampleRate = 0;
        }
        try {
            channelCount = Integer.valueOf(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        } catch (Exception e) {
            channelCount = 0;
        }
        try {
            pcmEncoding = Integer.valueOf(format.getInteger(MediaFormat.KEY_PCM_ENCODING));
        } catch (Exception e) {
            pcmEncoding = 0;
        }

        sampleRate = sampleRate > 0 ? sampleRate : 44100;
        // Any count above 1 maps to stereo, so a 6-channel track plays as stereo; 0 or 1 maps to
        // mono.
        channelCount = channelCount > 1 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        pcmEncoding = pcmEncoding > 0 ? pcmEncoding : AudioFormat.ENCODING_PCM_16BIT;

        // A non-positive result is replaced with 8192 bytes.
        minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelCount, pcmEncoding);
        minBufferSize = minBufferSize > 0 ? minBufferSize : 8192;

    }

    /**
     * Returns the decoded buffer and records its index in outputIndex, which the caller must pass
     * to releaseOutputBuffer. A null result means no data on this call, including after a format
     * change, which rereads the format so that runPlayback can rebuild its track.
     */
    public ByteBuffer nextOutputBuffer() {
        if (outputEos) {
            return null;
        }
        int index = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            format = codec.getOutputFormat();
            readFormat();
            return null;
        }
        if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return null;
        }
        if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            outputBuffers = codec.getOutputBuffers();
            return null;
        }
        if (index < 0) {
            return null;
        }
        outputIndex = index;
        ByteBuffer buffer = outputBuffers[index];
        // The end-of-stream buffer is still returned, since it may carry final samples; every
        // later call returns null at once.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            outputEos = true;
            Log.e("avtrace", "output end");
        }
        return buffer;
    }

    public boolean feedInput() {
        if (codec == null) {
            return false;
        }
        if (inputEos) {
            return false;
        }
        int index = codec.dequeueInputBuffer(timeoutUs);
        if (index < 0) {
            return false;
        }
        ByteBuffer buffer = inputBuffers[index];
        // The timestamp is read before readSampleData and advance, so it belongs to the sample
        // being queued.
        long sampleTime = extractor.getSampleTime();
        int size = extractor.readSampleData(buffer, 0);

        // readSampleData returns a negative size once the track has no more samples.
        if (size <= 0) {
            if (looping) {
                // Rewinds to the sync sample at or before 0 and queues an empty buffer without
                // flags, so the codec keeps running and the next call reads from the start.
                extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                codec.queueInputBuffer(index, 0, 0, 0, 0);
            } else {
                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                inputEos = true;
            }
            return false;
        }

        codec.queueInputBuffer(index, 0, size, sampleTime, 0);

        extractor.advance();
        return true;
    }

    /**
     * Returns the index of the first track whose MIME type starts with prefix (for example
     * audio/mp4a-latm matches audio/), or -1 when none does.
     */
    private int findTrack(MediaExtractor extractor, String prefix) {
        int count = extractor.getTrackCount();
        for (int i = 0; i < count; i++) {
            MediaFormat fmt = extractor.getTrackFormat(i);
            String mime = fmt.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    public void stop() {
        requestStop();
    }

    /**
     * Each call starts a new thread running runPlayback, which relies on prepare having returned
     * 0.
     */
    public void startPlayback() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                runPlayback();

            }
        });
        t.start();
    }

    private void runPlayback() {
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelCount, pcmEncoding, minBufferSize, AudioTrack.MODE_STREAM);
        track.play();
        byte[] data = new byte[minBufferSize];
        while (true) {
            if (outputEos || stopped) {
                break;
            }
            try {
                if (paused) {
                    synchronized (lock) {
                        // Blocks until another thread calls notify on lock; paused is then cleared
                        // so the next pass goes on decoding.
                        lock.wait();
                    }
                    paused = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            feedInput();
            ByteBuffer buffer = nextOutputBuffer();
            if (buffer == null) {
                continue;
            }
            // A format change seen in nextOutputBuffer updates these fields, so a mismatch here
            // means the track no longer fits the output and is rebuilt with the new values.
            if (track.getSampleRate() != sampleRate || track.getChannelConfiguration() != channelCount || track.getAudioFormat() != pcmEncoding) {
                track.stop();
                track.release();
                track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelCount, pcmEncoding, minBufferSize, AudioTrack.MODE_STREAM);
                track.play();
                data = new byte[minBufferSize];
            }
            // Output larger than minBufferSize gets a fresh array of exactly that size, so the
            // copy below fits.
            if (bufferInfo.size > minBufferSize) {
                data = new byte[bufferInfo.size];
            }
            buffer.position(bufferInfo.offset);
            buffer.get(data, 0, bufferInfo.size);
            track.write(data, 0, bufferInfo.size);
            // The buffer goes back to the codec only after its bytes have been copied into data
            // and written.
            codec.releaseOutputBuffer(outputIndex, false);

        }
        // The codec and extractor are released here, so prepare must run again before another
        // playback.
        stop();
        track.stop();
        track.release();
        codec.stop();
        codec.release();
        extractor.release();
    }

    public void requestStop() {
        stopped = true;
    }
}

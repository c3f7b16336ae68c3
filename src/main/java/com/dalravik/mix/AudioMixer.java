/*
 * Mixes the audio of a main source with an optional background track and writes the result to a
 * SurfaceEncoder sink, or copies the main track's AAC samples unchanged when no real mixing is
 * needed. Calls go in the order setSources, prepare, start, release. prepare opens the extractors,
 * picks passthrough or decode mode, and sets up the decoders and an AacEncoder; start then runs
 * either copyPassthrough or mixAll. In decode mode each pass of mixAll feeds compressed samples
 * into both decoders and moves their PCM into two FrameAssembler queues; feedEncoder then takes
 * one frame from each, adds the background into the main frame in place, and encodes it. One
 * shared BufferInfo carries sample metadata between each read and the call that consumes it, and
 * output timestamps come from the count of written encoder frames rather than from decoder times.
 */
package com.dalravik.mix;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.Log;

import com.dalravik.mix.BufferPools.PooledBuffer;
import com.video.converter.SurfaceEncoder;
import com.e.media.util.AudioUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 混音处理 用于合并主音频与背景音乐的音轨。
 * 主音频与背景音乐混合后编码输出。
 * <p>
 * 当只有主音轨且音量为全音量且为AAC时直接复制原数据(mode 0)
 * 否则算法分为两步
 * 1 由主音轨和背景音轨解码生成主音轨和背景音轨的pcm数据列表
 * 2 按序混合上步生成的两个pcm数据列表的pcm数据，编码后输出
 */
public class AudioMixer {

    /**
     * 进度监听。
     */
    public interface ProgressListener {
        /**
         * 混音进度回调。
         *
         * @param value 当前进度，区间(0,1]。
         */
        void onProgress(float value);
    }

    /** 输出目标 */
    SurfaceEncoder sink;

    /**
     * When true, mixAll and feedEncoder log each decoded buffer and the queue totals under the
     * mixdebug tag.
     */
    boolean debug = false;
    /** 主音频地址 */
    String path;
    /** 循环时输出的最大时间 */
    long loopLimit;
    /** 主音频音量 */
    float mainVolume;
    /** 主音频裁剪开始时间 */
    long startTime;
    /** 主音频裁剪结束时间 */
    long endTime;
    /** 主音频裁剪duration */
    float duration = 0;

    /** 背景音频提取器 */
    MediaExtractor bgExtractor = null;
    /** 主音频提取器 */
    MediaExtractor mainExtractor = null;

    /** 混合模式0：主音频 1：背景音频 -1：音频混合模式*/
    int mode = -1;

    /**
     * Background format as read from its track in configureBgDecoder; a sample rate of 0 means no
     * background decoder was set up, and mixAll's step choice relies on that.
     */
    int bgSampleRate = 0;
    int bgChannelCount = 2;
    int bgPcmEncoding = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Main-track format from configureMainDecoder; sampleRate also sets the AacEncoder rate and
     * the per-frame duration, so the output follows the main track's rate.
     */
    int sampleRate = 0;
    int channelCount = 2;
    int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;

    /** 主音轨单独的提取器 */
    MediaExtractor selectedExtractor;
    /** 背景音乐数据 */
    String bgPath;
    /**
     * Background gain, clamped to [0,1] in setSources and exchanged with mainVolume if the
     * background takes the main role.
     */
    float bgVolume;
    /**
     * Time added for each completed background loop, bgEndTime minus bgStartTime per pass; it only
     * measures how long the looped music already is and is not written into decoder timestamps.
     */
    long loopOffset = 0;
    /**
     * Largest background sample time seen so far, including loopOffset; it is compared with the
     * main span to decide whether another loop is needed.
     */
    long bgMaxTimeUs = 0;
    long bgStartTime;
    long bgEndTime;

    /**
     * Set in prepare when the main track can be copied as it is; start then skips all decoding.
     */
    boolean usePassthrough = false;
    /**
     * Single BufferInfo shared by every read, decoder dequeue and passthrough write; each user
     * fills it and consumes it before the next call overwrites it, so these calls must not
     * interleave.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Holds one compressed sample at a time while passthrough copying runs.
     */
    private ByteBuffer passthroughBuffer;


    /**
     * Background decoder and its buffer arrays; the output array is fetched again when the codec
     * reports INFO_OUTPUT_BUFFERS_CHANGED, because indexes refer to the current array.
     */
    MediaCodec bgDecoder = null;
    ByteBuffer[] bgInputBuffers;
    ByteBuffer[] bgOutputBuffers;

    /**
     * Main decoder and its buffer arrays, kept in step with the codec the same way as the
     * background ones.
     */
    MediaCodec mainDecoder = null;
    ByteBuffer[] inputBuffers;
    ByteBuffer[] outputBuffers;

    /**
     * Collects decoded main PCM into frames that feedEncoder pulls; the mixed output is written
     * back into these frames before encoding.
     */
    FrameAssembler mainQueue;
    /** 背景音乐音频片段队列 */
    FrameAssembler bgQueue;

    /** 混音后的编码器 */
    AacEncoder encoder;

    /**
     * Set by start; receives progress in (0,1] from either the passthrough copy or feedEncoder.
     */
    ProgressListener progressListener;

    /** 主音频已超出裁剪结束时间 */
    boolean mainPastEnd = false;
    /** 背景音频已超出截取结束时间 */
    boolean bgPastEnd = false;
    /** 背景音频文件已读完 */
    boolean bgInputDone = false;
    /**
     * True once an end-of-stream input has been queued to the main decoder, or from the start when
     * there is no main track; it stops feedMainInput.
     */
    boolean mainInputDone = false;
    /** 背景是：BIG_ENDIAN==0否则LITTLE_ENDIAN==1 */
    int bgByteOrder = -1;
    /** 主音轨是：BIG_ENDIAN==0否则LITTLE_ENDIAN==1 */
    int mainByteOrder = -1;
    /** 是否有音频数据 */
    boolean hasAudio = true;
    /** 是否循环背景音轨 */
    boolean loopEnabled = true;

    /** 读取与输出计数 */
    int readCount, bgReadCount, outputCount;
    /** 结束标识 */
    boolean endSent;
    /** 每个编码帧的时长(us) */
    float usPerSample = -1;

    /**
     * Stores the sink that receives all output, and loopLimit, the output time in microseconds
     * past which feedEncoder ends a looped mix.
     */
    public AudioMixer(SurfaceEncoder fileDescriptor, long loopLimit) {
        this.sink = fileDescriptor;
        this.loopLimit = loopLimit;
    }

    /**
     * Returns the mix encoder's output format, or null when prepare built no encoder, as in
     * passthrough mode or when no audio was found.
     */
    public MediaFormat getOutputFormat() {
        if (this.encoder == null) {
            return null;
        }
        return this.encoder.getOutputFormat();
    }

    /**
     * 预先绑定数据源，需先于prepare调用。
     *
     * @param path           主音频地址。
     * @param startTime      主音频裁剪开始时间。
     * @param endTime        主音频裁剪结束时间。
     * @param mainVolume     主音频音量调节。
     * @param bgPath         背景音乐地址，为空即不添加背景音乐。
     * @param bgStartTime    背景音乐截取开始时间。
     * @param bgEndTime      背景音乐截取结束时间。
     * @param bgVolume       背景音乐音量调节。
     */
    public void setSources(String path, long startTime, long endTime, float mainVolume, String bgPath, long bgStartTime, long bgEndTime, float bgVolume) {
        // Volumes are clamped to [0,1]; for example 1.4 becomes 1 and -0.2 becomes 0.
        this.mainVolume = mainVolume > 0 ? mainVolume : 0;
        if (this.mainVolume > 1) {
            this.mainVolume = 1;
        }
        bgVolume = bgVolume > 0 ? bgVolume : 0;
        if (bgVolume > 1) {
            bgVolume = 1;
        }
        this.bgVolume = bgVolume;
        this.path = path;
        this.startTime = startTime;
        // A non-positive endTime means no cut: Long.MAX_VALUE keeps every sample, and duration
        // then becomes so large that progress ratios stay tiny.
        if (endTime > 0) {
            this.endTime = endTime;
        } else {
            this.endTime = Long.MAX_VALUE;
        }
        this.bgPath = bgPath;
        this.bgStartTime = bgStartTime;
        this.bgEndTime = bgEndTime;
        // duration is the span used for progress; with startTime 2,000,000 and endTime 12,000,000
        // it is 10,000,000 us, so an output at 5,000,000 us reports 0.5.
        this.duration = this.endTime - this.startTime;
    }

    public void prepare() {
        this.mainExtractor = new MediaExtractor();
        this.bgExtractor = new MediaExtractor();
        try {
            int selectedIndex = -1;
            this.bgTrackIndex = -1;
            try {
                // A background that is empty or fails to open leaves bgTrackIndex at -1 and is
                // treated as absent instead of failing prepare; both extractors exist either way,
                // so release frees both.
                if (!TextUtils.isEmpty(this.bgPath)) {
                    this.bgExtractor.setDataSource(this.bgPath);
                    this.bgTrackIndex = AudioUtils.findTrackIndex(this.bgExtractor, "audio/");
                }
            } catch (Exception e) {
                this.bgTrackIndex = -1;
            }

            this.mainExtractor.setDataSource(this.path);
            this.mainTrackIndex = AudioUtils.findTrackIndex(this.mainExtractor, "audio/");
            // Passthrough is chosen only when a main audio track exists, its volume is above 0.98
            // and the background is absent or at most 0.005; every other case decodes and mixes.
            if (this.mainTrackIndex >= 0 && this.mainVolume > 0.98d && (this.bgTrackIndex < 0 || this.bgVolume <= 0.005d)) {
                this.selectedExtractor = this.mainExtractor;
                this.selectedExtractor.selectTrack(this.mainTrackIndex);
                /** 直接使用主音轨 */
                this.mode = 0;
                this.usePassthrough = true;
                selectedIndex = this.mainTrackIndex;
            } else if (this.mainTrackIndex < 0 && this.bgTrackIndex < 0) {
                this.hasAudio = false;
            }
            if (!this.hasAudio) {
                return;
            }
            // Raw copying is kept only for AAC (audio/mp4a-latm); any other codec falls through to
            // the decode and re-encode path.
            if (this.usePassthrough && !"audio/mp4a-latm".equalsIgnoreCase(this.selectedExtractor.getTrackFormat(selectedIndex).getString(MediaFormat.KEY_MIME))) {
                this.usePassthrough = false;
            }
            // Passthrough needs no decoders or encoder; start copies straight from
            // selectedExtractor.
            if (this.usePassthrough) {
                return;
            }
            // The swap must come first, so that a background-only source is set up as the main
            // decoder and gives the encoder a sample rate and feedEncoder a main queue to pace on.
            swapTracks();
            configureMainDecoder();
            configureBgDecoder();

            this.encoder = new AacEncoder(this.sampleRate);
            this.encoder.configure();
            this.encoder.start();
            // Each encoder frame covers FRAME_SAMPLES samples, so its duration is that count times
            // 1,000,000 / sampleRate microseconds; at 44100 Hz one sample is about 22.68 us.
            this.usPerSample = (1000000.0f / this.sampleRate) * FrameAssembler.FRAME_SAMPLES;
        } catch (Exception e) {
            // Any failure during setup is printed and swallowed, leaving the object partly set up;
            // prepare itself throws nothing to its caller.
            e.printStackTrace();
        }
    }

    /**
     * Seeks to the sync sample at or before startTime, so decoded audio can begin slightly before
     * the cut. It reads rate, channels and PCM encoding, then creates and starts a decoder for the
     * track's mime type. Without a main track it only marks main input as done.
     */
    private void configureMainDecoder() throws IOException {
        if (this.mainTrackIndex < 0) {
            this.mainInputDone = true;
            return;
        }
        this.mainExtractor.selectTrack(this.mainTrackIndex);
        this.mainExtractor.seekTo(this.startTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        MediaFormat format = this.mainExtractor.getTrackFormat(this.mainTrackIndex);
        this.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        this.channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        try {
            // A format that lacks KEY_PCM_ENCODING makes getInteger throw; 16-bit PCM is then
            // assumed, which is the only encoding the mixing code reads.
            this.pcmEncoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING);
        } catch (Exception e) {
            e.printStackTrace();
            this.pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
        }
        this.mainDecoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        if (this.mainDecoder != null) {
            this.mainDecoder.configure(format, null, null, 0);
            this.mainDecoder.start();
            // Array-style buffer access is used throughout, so these arrays must match the codec's
            // current index numbers.
            this.inputBuffers = this.mainDecoder.getInputBuffers();
            this.outputBuffers = this.mainDecoder.getOutputBuffers();
            return;
        }
        throw new RuntimeException("createAudioDecoder fail");
    }

    /**
     * Same setup as configureMainDecoder but for the background, starting at bgStartTime. With no
     * background track it returns early and leaves bgDecoder null, which makes feedBgInput do
     * nothing.
     */
    private void configureBgDecoder() throws IOException {
        if (this.bgTrackIndex < 0) {
            return;
        }
        this.bgExtractor.selectTrack(this.bgTrackIndex);
        this.bgExtractor.seekTo(this.bgStartTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        MediaFormat format = this.bgExtractor.getTrackFormat(this.bgTrackIndex);
        this.bgSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        this.bgChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        try {
            this.bgPcmEncoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING);
        } catch (Exception e) {
            e.printStackTrace();
            this.bgPcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
        }
        this.bgDecoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        if (this.bgDecoder != null) {
            this.bgDecoder.configure(format, null, null, 0);
            this.bgDecoder.start();
            this.bgInputBuffers = this.bgDecoder.getInputBuffers();
            this.bgOutputBuffers = this.bgDecoder.getOutputBuffers();
            return;
        }
        throw new RuntimeException("createAudioDecoder fail");
    }

    /**
     * Runs the whole job on the calling thread until the output ends. With no audio it reports
     * progress 1.0 and returns without writing anything; in passthrough mode it copies the
     * selected track, and otherwise it decodes and mixes.
     */
    public void start(ProgressListener progressListener) {
        if (!this.hasAudio) {
            if (progressListener != null) {
                progressListener.onProgress(1.0f);
                return;
            }
            return;
        }
        this.progressListener = progressListener;
        if (this.usePassthrough) {
            if (this.selectedExtractor == null) {
                return;
            }
            if (this.mode == 0) {
                // prepare only selected the track, so the read position is moved here to the sync
                // sample at or before startTime.
                this.selectedExtractor.seekTo(this.startTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                copyPassthrough(this.selectedExtractor, this.startTime, this.endTime);
                return;
            } else if (this.mode == 1) {
                copyPassthrough(this.selectedExtractor, this.bgStartTime, this.bgEndTime);
                return;
            } else {
                return;
            }
        }
        mixAll();
    }

    /** Stops and frees the extractors, decoders and encoder that prepare opened. */
    public void release() {
        if (this.mainExtractor != null) {
            this.mainExtractor.release();
        }
        if (this.bgExtractor != null) {
            this.bgExtractor.release();
        }
        // Each decoder is stopped before it is released, and the null checks skip parts prepare
        // never created, such as the decoders in passthrough mode.
        if (this.mainDecoder != null) {
            this.mainDecoder.stop();
            this.mainDecoder.release();
        }
        if (this.bgDecoder != null) {
            this.bgDecoder.stop();
            this.bgDecoder.release();
        }
        if (this.encoder != null) {
            this.encoder.release();
        }
    }

    /** 同步解码 */
    private void mixAll() {
        // Rounds the ratio of the two sample rates to whole steps. With main at 44100 Hz and
        // background at 22050 Hz, mainStep is 2 and bgStep is 1, so each pass takes two main
        // outputs per background output. 44100 against 48000 rounds to 1 and 1. Without a
        // background, bgSampleRate is 0 and both steps are 1.
        int mainStep;
        int bgStep;
        if (this.sampleRate > this.bgSampleRate) {
            mainStep = this.bgSampleRate > 0 ? (int) (((double) this.sampleRate / this.bgSampleRate) + 0.5d) : 1;
            bgStep = 1;
        } else {
            bgStep = this.sampleRate > 0 ? (int) (((double) this.bgSampleRate / this.sampleRate) + 0.5d) : 1;
            mainStep = 1;
        }
        this.mainQueue = new FrameAssembler(5, this.pcmEncoding, this.channelCount);
        this.bgQueue = new FrameAssembler(5, this.bgPcmEncoding, this.bgChannelCount);
        if (bgStep > 1) {
            // The period given to the background queue is bytes per sample times step times
            // channels; for 16-bit stereo with a step of 2 that is 2*2*2 = 8. setDropPeriod is
            // used when the background rate is the higher one, and setPadPeriod when the main rate
            // is.
            this.bgQueue.setDropPeriod((this.bgPcmEncoding == AudioFormat.ENCODING_PCM_16BIT ? 2 : 1) * bgStep * this.bgChannelCount);
        } else if (mainStep > 1) {
            this.bgQueue.setPadPeriod((this.bgPcmEncoding == AudioFormat.ENCODING_PCM_16BIT ? 2 : 1) * mainStep * this.bgChannelCount);
        }
        this.passthroughBuffer = ByteBuffer.allocate(1024);

        /** 主音轨音频数据是否结束 */
        boolean mainDone = false;
        /** 背景音乐音频数据是否结束 -- 编码音频数据是否结束 */
        boolean bgDone = false, encodeDone = false;

        // A missing background counts as already decoded, so feedEncoder's wait condition ignores
        // the background queue.
        if (this.bgTrackIndex < 0) {
            this.bgInputDone = true;
            bgDone = true;
        }
        if (this.mainTrackIndex < 0) {
            this.mainInputDone = true;
            bgDone = true;
        }

        // Each pass pushes up to mainStep and bgStep compressed samples and drains up to as many
        // decoded buffers from each decoder; feedEncoder then mixes whatever is ready. The loop
        // ends only when feedEncoder reports that the encoded stream has finished.
        do {
            feedMainInput(mainStep);
            feedBgInput(bgStep);
            // Once the main decoder emits end of stream, mainDone stops any further dequeues from
            // it.
            for (int i = 0; i < mainStep && !mainDone; i++) {
                int index = dequeueOutput(this.mainDecoder, this.bufferInfo);
                if (index >= 0) {
                    // Codec-config outputs carry no PCM; zeroing their size keeps them out of the
                    // queue.
                    if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        this.bufferInfo.size = 0;
                    }
                    if (this.bufferInfo.size > 0) {
                        // A decoded buffer past endTime is still queued, but the flag makes
                        // feedMainInput send end of stream on its next input.
                        if (this.bufferInfo.presentationTimeUs > this.endTime) {
                            this.mainPastEnd = true;
                        }
                        ByteBuffer buffer = this.outputBuffers[index];
                        // The byte order of the first non-empty buffer is recorded once and used
                        // for every later frame: 0 for big-endian, 1 for little-endian.
                        if (this.mainByteOrder == -1) {
                            this.mainByteOrder = buffer.order() == ByteOrder.BIG_ENDIAN ? 0 : 1;
                        }
                        this.mainQueue.addData(this.bufferInfo, buffer);
                        if (debug) {
                            this.readCount++;
                            Log.e("mixdebug", "readData:" + this.readCount + " size:" + this.bufferInfo.size + " time:" + this.bufferInfo.presentationTimeUs);
                        }
                        this.mainDecoder.releaseOutputBuffer(index, false);
                    }
                    if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        mainDone = true;
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    this.outputBuffers = this.mainDecoder.getOutputBuffers();
                }
            }
            /** 背景音乐解码输出 */
            for (int j = 0; j < bgStep && !bgDone; j++) {
                int index = dequeueOutput(this.bgDecoder, this.bufferInfo);
                if (index >= 0) {
                    if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        this.bufferInfo.size = 0;
                    }
                    if (this.bufferInfo.size > 0) {
                        // Same end check against bgEndTime; feedBgInput reacts to bgPastEnd by
                        // either looping or ending the background.
                        if (this.bufferInfo.presentationTimeUs > this.bgEndTime) {
                            this.bgPastEnd = true;
                        }
                        ByteBuffer buffer = this.bgOutputBuffers[index];
                        if (this.bgByteOrder == -1) {
                            this.bgByteOrder = buffer.order() == ByteOrder.BIG_ENDIAN ? 0 : 1;
                        }
                        if (debug) {
                            this.bgReadCount++;
                            Log.e("mixdebug", "bg readData:" + this.bgReadCount + " size:" + this.bufferInfo.size + " time:" + this.bufferInfo.presentationTimeUs);
                        }
                        this.bgQueue.addData(this.bufferInfo, buffer);
                        // clear resets position and limit before the buffer goes back to the
                        // decoder.
                        buffer.clear();
                        this.bgDecoder.releaseOutputBuffer(index, false);
                    }
                    if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        bgDone = true;
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    this.bgOutputBuffers = this.bgDecoder.getOutputBuffers();
                }
            }
            // feedEncoder is not called again after it reports done, and reporting done also ends
            // the loop.
            if (!encodeDone) {
                encodeDone = feedEncoder(mainStep, bgStep, mainDone, bgDone);
            }
        } while (!encodeDone);
    }

    /**
     * Mixes and encodes while each queue holds a full step of frames or its decoder has finished,
     * and writes at most one encoder output per mixed frame. If the main queue is empty after the
     * main decoder finished, a single empty end-of-stream chunk goes to the encoder. It returns
     * true once an end-of-stream output is written or the loop limit ends the mix; after the loop
     * it makes one more attempt to drain an encoder output.
     */
    private boolean feedEncoder(int mainStep, int bgStep, boolean mainDone, boolean bgDone) {
        boolean encodeDone = false;
        while ((mainDone || this.mainQueue.getReadyCount() >= mainStep) && (bgDone || this.bgQueue.getReadyCount() >= bgStep)) {
            // An empty main queue can pass the loop condition only after the main decoder is done;
            // endSent keeps the end marker from being queued twice.
            if (this.mainQueue.getReadyCount() <= 0) {
                if (!this.endSent) {
                    PooledBuffer end = new PooledBuffer();
                    end.info.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    this.encoder.feedChunk(end);
                    this.endSent = true;
                }
                break;
            }
            PooledBuffer mainlocal = this.mainQueue.pollFrame();
            // If no background frame comes back, readPcmSample receives null and treats it as
            // silence.
            PooledBuffer bglocal = this.bgQueue.pollFrame();
            if (mainlocal == null) {
                Log.e("mixdebug", "原视频没音频");
                break;
            }
            // The mixed samples overwrite the main frame, and that frame is what the encoder
            // receives.
            mixFrames(mainlocal, bglocal, this.mainByteOrder, this.bgByteOrder);
            if ((mainlocal.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                this.endSent = true;
            }
            this.encoder.feedChunk(mainlocal);
            ByteBuffer outPutBuffer = this.encoder.getOutputBuffer();
            if (outPutBuffer == null) {
                continue;
            }
            MediaCodec.BufferInfo outInfo = this.encoder.getBufferInfo();
            // Codec config holds no audio; the muxer has it from the format, so it is not counted.
            if ((outInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                continue;
            }
            // The timestamp is the number of written outputs times usPerSample, so output time
            // starts at 0 whatever startTime was and grows by one frame duration per write.
            long tm = toTimeUs(this.outputCount);
            outInfo.presentationTimeUs = tm;
            if ((outInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                this.sink.writeSampleData(outPutBuffer, outInfo, true);
                this.outputCount++;
            } else {
                this.sink.writeSampleData(outPutBuffer, outInfo, false);
                this.outputCount++;
                if (this.progressListener != null) {
                    // Progress is output time over the cut span; only values in (0,1] are passed
                    // on, so the first frame at 0 and any overshoot are not reported.
                    float ratio = ((float) outInfo.presentationTimeUs) / this.duration;
                    if (ratio > 0 && ratio <= 1) {
                        this.progressListener.onProgress(ratio);
                    }
                }
                this.encoder.releaseOutput();
                // A looping mix stops once an output's time passes loopLimit; with a loopLimit of
                // 30,000,000 us, the first frame stamped later than that ends the stream.
                if (!this.loopEnabled || tm <= this.loopLimit) {
                    continue;
                }
                /** 循环--退出加入终止标识 */
                // The frame was written above, so the end is signalled with no data.
                outInfo.size = 0;
                this.sink.writeSampleData(outPutBuffer, outInfo, true);
            }
            // Reached after writing either the encoder's end-of-stream output or the loop-limit
            // end, and both finish the job.
            encodeDone = true;
            break;
        }
        if (encodeDone) {
            return true;
        }
        // When no frame could be mixed in this pass, one pending encoder output is still drained,
        // including the final end-of-stream output that follows the empty marker.
        ByteBuffer outPutBuffer = this.encoder.getOutputBuffer();
        if (outPutBuffer == null) {
            return false;
        }
        MediaCodec.BufferInfo outInfo = this.encoder.getBufferInfo();
        if ((outInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return false;
        }
        outInfo.presentationTimeUs = toTimeUs(this.outputCount);
        if ((outInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            this.sink.writeSampleData(outPutBuffer, outInfo, true);
            encodeDone = true;
        } else {
            this.sink.writeSampleData(outPutBuffer, outInfo, false);
        }
        this.outputCount++;
        if (debug) {
            Log.e("mixdebug", "total:" + this.mainQueue.getFrameCount() + " bgTotal:" + this.bgQueue.getFrameCount());
        }
        return encodeDone;
    }

    /**
     * For example, 100 written frames give 100 times usPerSample microseconds; the cast drops any
     * fraction.
     */
    private long toTimeUs(int frames) {
        return (long) (this.usPerSample * frames);
    }

    /**
     * Walks the main frame two 16-bit samples per step, as interleaved pairs: a 4096-byte frame
     * gives 1024 steps and 2048 mixed samples. The background offset advances by its own sample
     * width, so an 8-bit background moves one byte per sample and contributes silence. A main
     * frame that is not 16-bit is left unchanged.
     */
    private void mixFrames(PooledBuffer main, PooledBuffer bg, int mainOrder, int bgOrder) {
        int mainBytes = this.pcmEncoding == AudioFormat.ENCODING_PCM_16BIT ? 2 : 1;
        int samples = main.info.size / (mainBytes * 2);
        int bgOffset = 0;
        int mainOffset = 0;
        for (int i = 0; i < samples; i++) {
            if (this.pcmEncoding == AudioFormat.ENCODING_PCM_16BIT) {
                mixSample(main, bg, mainOrder, bgOrder, bgOffset, mainOffset);
            }
            mainOffset += mainBytes;
            bgOffset += this.bgPcmEncoding == AudioFormat.ENCODING_PCM_16BIT ? 2 : 1;
            if (this.pcmEncoding == AudioFormat.ENCODING_PCM_16BIT) {
                mixSample(main, bg, mainOrder, bgOrder, bgOffset, mainOffset);
            }
            mainOffset += mainBytes;
            bgOffset += this.bgPcmEncoding == AudioFormat.ENCODING_PCM_16BIT ? 2 : 1;
        }
    }

    /**
     * Scales each source by its volume, adds them and clamps the sum to the 16-bit range. A main
     * sample of 30000 at volume 1 plus a background sample of 10000 at 0.5 gives 35000, which is
     * stored as 32767. The result is written back in the main frame's own byte order.
     */
    private void mixSample(PooledBuffer main, PooledBuffer bg, int mainOrder, int bgOrder, int bgOffset, int mainOffset) {
        int mainSample = readShort(main.data, mainOffset, mainOrder);
        int sample = (int) ((mainSample * this.mainVolume) + (readPcmSample(bg, this.bgPcmEncoding, bgOffset, bgOrder) * this.bgVolume));
        short mixed = sample <= 32767 ? (short) sample : 32767;
        if (sample < -32768) {
            mixed = -32768;
        }
        if (mainOrder == 0) {
            main.data[mainOffset] = (byte) ((mixed >> 8) & 255);
            main.data[mainOffset + 1] = (byte) (mixed & 255);
            return;
        }
        main.data[mainOffset + 1] = (byte) ((mixed >> 8) & 255);
        main.data[mainOffset] = (byte) (mixed & 255);
    }

    /**
     * Builds a signed 16-bit value; order 0 reads the high byte first. Bytes 0x01 0x02 give 258
     * with order 0 and 513 with order 1.
     */
    private short readShort(byte[] data, int offset, int order) {
        if (order == 0) {
            return (short) ((short) ((data[offset + 1] & 255) | (data[offset] << 8)));
        }
        return (short) ((short) ((data[offset] & 255) | (data[offset + 1] << 8)));
    }

    /**
     * Returns a background sample as signed 16-bit, or 0 for a null frame, a non-16-bit encoding,
     * or an offset with fewer than two bytes left, so a shorter background frame is padded with
     * silence.
     */
    private short readPcmSample(PooledBuffer buf, int pcmEncodingValue, int offset, int order) {
        if (buf == null) {
            return 0;
        }
        if (pcmEncodingValue == AudioFormat.ENCODING_PCM_16BIT) {
            if (offset >= buf.info.size - 1) {
                return 0;
            }
            return readShort(buf.data, offset, order);
        }
        return 0;
    }

    /**
     * 从主音频取样并填入解码器，直到末尾。
     *
     * @param maxSamples 本轮最多处理的采样组数。
     */
    private void feedMainInput(int maxSamples) {
        // Each round dequeues up to maxSamples input buffers and waits at most 10 ms for each; an
        // attempt with no free buffer simply passes. Once the decoder has produced output past
        // endTime, the sample just read is replaced by end of stream.
        for (int count = 0; count < maxSamples && !this.mainInputDone; count++) {
            int inputIndex = this.mainDecoder.dequeueInputBuffer(10000);
            if (inputIndex >= 0) {
                int status = readSample(this.mainExtractor, this.inputBuffers[inputIndex], this.bufferInfo);
                if (this.mainPastEnd) {
                    status = 1;
                }
                if (status == 0) {
                    this.mainDecoder.queueInputBuffer(inputIndex, 0, this.bufferInfo.size, this.bufferInfo.presentationTimeUs, 0);
                } else if (status == 1) {
                    this.mainDecoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    this.mainInputDone = true;
                }
            }
        }
    }

    /**
     * 从背景音频取样并填入解码器。
     * <p>
     * 背景音频可能短于主音频，因此在到达末尾时判断循环逻辑：
     * 开启循环则偏移时间戳并seek回起点，否则标记输入完成。
     *
     * @param maxSamples 本轮最多处理的采样组数。
     */
    private void feedBgInput(int maxSamples) {
        // Without a background decoder, or after the background has ended, there is nothing to
        // feed.
        if (this.bgDecoder == null || this.bgInputDone) {
            return;
        }
        for (int count = 0; count < maxSamples && !this.bgInputDone; count++) {
            int inputIndex = this.bgDecoder.dequeueInputBuffer(10000);
            if (inputIndex >= 0) {
                int status = readSample(this.bgExtractor, this.bgInputBuffers[inputIndex], this.bufferInfo);
                if (this.bgPastEnd) {
                    status = 1;
                }

                // Tracks the longest looped background time reached so far; with loopOffset at
                // 10,000,000, a sample at 4,000,000 counts as 14,000,000.
                if (this.loopEnabled) {
                    long curLoopTimeUs = this.bufferInfo.presentationTimeUs + this.loopOffset;
                    if (curLoopTimeUs > this.bgMaxTimeUs) {
                        this.bgMaxTimeUs = curLoopTimeUs;
                    }
                }

                /** 读取到音乐末尾或者音乐已经填满视频长度 */
                if (status == 0) {
                    this.bgDecoder.queueInputBuffer(inputIndex, 0, this.bufferInfo.size, this.bufferInfo.presentationTimeUs, 0);
                } else if (status == 1) {
                    // Loops while the music so far is shorter than the main span. With a 10 s
                    // background window and a 25 s span, the first end comes near 10 s, so
                    // loopOffset becomes 10 s and the track rewinds. The second pass reaches about
                    // 20 s and rewinds again. The third passes 25 s, so its end sends end of
                    // stream.
                    if (this.loopEnabled && (this.bgMaxTimeUs - this.bgStartTime) < (this.endTime - this.startTime)) {
                        this.loopOffset = (this.bgEndTime - this.bgStartTime) + this.loopOffset;
                        this.bgExtractor.seekTo(this.bgStartTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        // The dequeued input slot goes back empty and flagged as a key frame
                        // rather than end of stream, so the decoder keeps running after the
                        // rewind.
                        this.bgDecoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                        this.bgPastEnd = false;
                    } else {
                        this.bgDecoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        this.bgInputDone = true;
                    }
                }
            }
        }
    }

    /**
     * Copies compressed samples whose time lies in the range straight to the sink, shifted so that
     * minTime becomes 0. Samples outside the range are read and dropped, so the copy runs to the
     * extractor's end even after maxTime has passed. The 4096-byte buffer is created on first use.
     */
    private void copyPassthrough(MediaExtractor selectedExtractor, long minTime, long maxTime) {
        if (this.passthroughBuffer == null) {
            this.passthroughBuffer = ByteBuffer.allocate(4096);
        }
        boolean eof = false;
        while (!eof) {
            int status = readSampleInRange(selectedExtractor, minTime, maxTime, this.passthroughBuffer, this.bufferInfo);
            if (status == 2) {
                continue;
            } else if (status == 1) {
                eof = true;
            } else {
                // With minTime 2,000,000, a sample at 2,500,000 is written at 500,000.
                this.bufferInfo.presentationTimeUs = this.bufferInfo.presentationTimeUs - minTime;
                if (this.bufferInfo.presentationTimeUs < 0) {
                    this.bufferInfo.presentationTimeUs = 0;
                }
                this.sink.writeSampleData(this.passthroughBuffer, this.bufferInfo, false);
                if (this.progressListener != null) {
                    float progress = ((float) this.bufferInfo.presentationTimeUs) / this.duration;
                    if (progress > 0 && progress <= 1) {
                        this.progressListener.onProgress(progress);
                    }
                }
            }
        }
        // After the last in-range sample, the end of the stream is signalled to the sink. The info
        // still describes that sample, which was already written, so it goes with no data.
        this.bufferInfo.size = 0;
        this.sink.writeSampleData(this.passthroughBuffer, this.bufferInfo, true);
    }

    /**
     * Reads one sample and advances the extractor. It returns 1 at end of data, 2 for a sample
     * outside [minTime, maxTime] (a maxTime of 0 or less sets no upper bound), and 0 with info
     * filled for a sample to keep. The limit is reset to full capacity first, so each read gets
     * the whole buffer whatever an earlier read or write left.
     */
    private static int readSampleInRange(MediaExtractor extractor, long minTime, long maxTime, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        buffer.limit(buffer.capacity());
        int size = extractor.readSampleData(buffer, 0);
        long time = extractor.getSampleTime();
        if (size < 0) {
            return 1;
        }
        if (time < minTime || (maxTime > 0 && time > maxTime)) {
            info.size = size;
            info.offset = 0;
            info.flags = extractor.getSampleFlags();
            info.presentationTimeUs = time;
            extractor.advance();
            return 2;
        }
        info.size = size;
        info.offset = 0;
        info.flags = extractor.getSampleFlags();
        info.presentationTimeUs = time;
        extractor.advance();
        return 0;
    }

    /**
     * Same read without a time window: it returns 1 at end of data and leaves info untouched,
     * otherwise 0 with info describing the sample now in the buffer.
     */
    private static int readSample(MediaExtractor extractor, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        int size = extractor.readSampleData(buffer, 0);
        long time = extractor.getSampleTime();
        if (size < 0) {
            return 1;
        }
        info.size = size;
        info.offset = 0;
        info.flags = extractor.getSampleFlags();
        info.presentationTimeUs = time;
        extractor.advance();
        return 0;
    }

    /**
     * 从解码器取出一帧输出。
     * <p>
     * INFO_TRY_AGAIN_LATER（无可用输出）、
     * INFO_OUTPUT_FORMAT_CHANGED（格式变更）、
     * INFO_OUTPUT_BUFFERS_CHANGED（缓冲区变更）等特殊返回值原样返回。
     *
     * @param codec 解码或编码器实例。
     * @param info  输出缓冲区信息，由codec填充实际数据长度和时间戳。
     * @return 缓冲区索引，或负数哨兵值。
     */
    public int dequeueOutput(MediaCodec codec, MediaCodec.BufferInfo info) {
        // Waits up to 10 ms and returns the codec's result unchanged, whether a buffer index or a
        // negative status; callers act only on indexes of 0 or more and on
        // INFO_OUTPUT_BUFFERS_CHANGED.
        int index = codec.dequeueOutputBuffer(info, 10000);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || index == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return index;
        }
        if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            return index;
        }
        return index;
    }

    /**
     * Track indexes within each extractor, or -1 when that source has no audio track; prepare sets
     * them and swapTracks may exchange them.
     */
    int bgTrackIndex = -1;
    int mainTrackIndex = -1;

    /** 没有主音轨时用背景音轨作为主音轨 */
    private void swapTracks() {
        // With a main track present there is nothing to exchange.
        if (this.mainTrackIndex >= 0) {
            return;
        }
        // After the exchange bgTrackIndex is -1, so configureBgDecoder builds nothing and the
        // former background is encoded alone.
        int tmpTrackIndex = mainTrackIndex;
        mainTrackIndex = bgTrackIndex;
        bgTrackIndex = tmpTrackIndex;

        // Extractors move together with their indexes, so each index still refers to the file it
        // came from.
        MediaExtractor tmpExtractor = mainExtractor;
        mainExtractor = bgExtractor;
        bgExtractor = tmpExtractor;

        // The background's time window becomes the cut used in the main role.
        long start = this.startTime;
        long end = this.endTime;

        this.startTime = this.bgStartTime;
        this.endTime = this.bgEndTime;

        this.bgStartTime = start;
        this.bgEndTime = end;

        // Volumes are exchanged as well, so the background keeps its own gain.
        float f = mainVolume;
        mainVolume = bgVolume;
        bgVolume = f;
    }
}

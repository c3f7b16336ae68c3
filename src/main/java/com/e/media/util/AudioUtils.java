/*
 * Helpers for the audio path: finding a track by MIME prefix, mapping a sample rate to the AAC
 * sampling-frequency index used in csd-0, and reading a file's duration.
 */
package com.e.media.util;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

public class AudioUtils {

    /**
     * Returns the first track whose MIME type starts with prefix, e.g. "audio/", or -1 if none
     * does.
     */
    public static int findTrackIndex(MediaExtractor mediaExtractor, String prefix) {
        int numTracks = mediaExtractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = mediaExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * A rate's position in this table is the index packed into AacEncoder's csd-0, e.g. 48000
     * gives 3.
     */
    static int[] sampleRates = new int[]{96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    // 未知采样率时返回 44100 的索引
    public static int sampleRateIndex(int sampleRate) {
        for (int i = 0; i < sampleRates.length; i++) {
            if (sampleRate == sampleRates[i]) {
                return i;
            }
        }
        return 4;
    }

    /**
     * 获取音频时长(毫秒)，失败时返回 0
     */
    public static long getDuration(String filepath) throws IOException {
        try {
            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            retr.setDataSource(filepath);
            // The duration text is parsed as milliseconds; an IllegalArgumentException from
            // setDataSource yields 0 instead.
            String durationStr = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retr.release();
            return Integer.valueOf(durationStr);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return 0;
        }
    }

}

/*
 * Configures the AAC-LC format that the inherited MediaEncoder uses, always two channels, at the
 * sample rate given to the constructor, with a fixed 64 kbps bit rate. createFormat also builds
 * the two-byte codec-specific data (csd-0) by hand and keeps the finished format. getOutputFormat
 * returns null until createFormat has run.
 */
package com.dalravik.mix;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.e.a.encode.MediaEncoder;
import com.e.media.util.AudioUtils;

import java.nio.ByteBuffer;

public class AacEncoder extends MediaEncoder {
	
	String mimeType2 = "audio/mp4a-latm";
	int sampleRate = 0;
	int channelCount = 0;
	MediaFormat outputFormat;

	public AacEncoder(int sampleRate) {
		super("audio/mp4a-latm", null);
		this.sampleRate = sampleRate;
		this.channelCount = 2;
	}
	
	public MediaFormat getOutputFormat()
	{
		return outputFormat;
	}

	@Override
	protected MediaFormat createFormat() {
		// The channel count is set to 2 here as well as in the constructor, so the format is built
		// as stereo.
		this.channelCount = 2;
		MediaFormat format = MediaFormat.createAudioFormat(mimeType2, sampleRate, channelCount);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        if (channelCount == 1)
        	format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        else
        	format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
		int samplingFreq = AudioUtils.sampleRateIndex(sampleRate); 
		int channel = channelCount; 		 
		// AAC AudioSpecificConfig: 对象类型(5位) + 采样率索引(4位) + 声道配置(4位)
		byte[] csd = new byte[2]; 
		// AACObjectLC is 2, so at 44100 Hz (index 4) the bytes are (2<<3)|(4>>1) = 0x12 and
		// ((4&1)<<7)|(2<<3) = 0x10; the 4-bit index is split across the two bytes.
		csd[0] = (byte) (((MediaCodecInfo.CodecProfileLevel.AACObjectLC & 0x1F) << 3) | ((samplingFreq >> 1) & 0x7)); 
		csd[1] = (byte) (((samplingFreq & 0x1) << 7 ) | ((channel & 0xF) << 3)); 
		ByteBuffer buf = ByteBuffer.allocate(2); 
			        // Absolute puts leave the position at 0, so the codec can read both bytes;
			        // relative puts would leave nothing remaining.
			        buf.put(0, csd[0]); 
			        buf.put(1, csd[1]);
		format.setByteBuffer("csd-0", buf);
		outputFormat = format;
		return format;
	} 
}

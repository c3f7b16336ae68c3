/*
 * Repacks decoded PCM chunks of any size into fixed frames of frameBytes bytes, optionally
 * dropping or inserting bytes in a repeating pattern to change the data rate. A frame that is not
 * yet full waits in pending between addData calls. Full frames, and the last partial frame when
 * end of stream arrives, queue in ready for pollFrame. Polled buffers go back into pool for reuse,
 * so a caller must finish with a frame before the next addData call can reset and overwrite it.
 */
package com.dalravik.mix;

import android.media.MediaCodec;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class FrameAssembler {

	LinkedList<BufferPools.PooledBuffer> pool;
	LinkedList<BufferPools.PooledBuffer> ready;
	BufferPools.PooledBuffer pending;
	
	/**
	 * FRAME_SAMPLES is static, so it is set before this field and gives 1024 * 4 = 4096; changing
	 * it affects only instances created later.
	 */
	int frameBytes = FRAME_SAMPLES * 4;
	public static int FRAME_SAMPLES = 1024;
	int maxPoolSize = 1;
	int polledCount = 0;
	
	int padPeriod = -1;
	int padPos = 0;

	int dropPeriod = -1;
	int dropPos = 0;
	
	int frameCount = 0;
	
	boolean passThrough = false;
	int sampleLimit = 4;
	int mode = 2;
	int padMode = 2;

	/**
	 * sampleLimit is the byte width of one sample frame, e.g. 2 channels * 2 bytes = 4; a byte
	 * width below 2 sends all input through addDataPadded.
	 */
	public FrameAssembler(int maxPoolSize, int channel, int bytes) {
		if (bytes < 2)
			passThrough = true;
		ready = new LinkedList<BufferPools.PooledBuffer>();
		pool = new LinkedList<BufferPools.PooledBuffer>();
		this.maxPoolSize = maxPoolSize;
		if (channel == 1)
			mode = 3;
		else
			mode = 2;
		sampleLimit = channel*bytes;
	}

	public int getFrameCount() {
		Log.e("AudioMix", "total:"+ frameCount);
		return frameCount;
	}
	
	/**
	 * The drop pattern is checked before the pad pattern, so if both periods are positive only
	 * dropping applies.
	 */
	void setDropPeriod(int v) {
		dropPeriod = v;
	}
	
	void setPadPeriod(int v) {
		padPeriod = v;
	}

	public void addData(MediaCodec.BufferInfo info, ByteBuffer d) {
		if (passThrough) {
			addDataPadded(info, d);
			return;
		}
		if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
			Log.e("AudioMix", "结束标志");
		}
		BufferPools.PooledBuffer b = null;
		if (pending != null) {
			b = pending;
			pending = null;
		} else {
			if (!pool.isEmpty())
			{
				b = pool.removeFirst();
				b.reset();
			} else
				b = new BufferPools.PooledBuffer();
		}

		// Moves the window onto info.offset..offset+size whenever the buffer's remaining bytes do
		// not already match info.size.
		if (d.remaining() != info.size) {
			d.limit(info.offset + info.size);
			d.position(info.offset);
		}
		int cnt = d.remaining();
		// An empty chunk with end of stream still queues the current buffer, even if it is empty,
		// so the flag reaches the consumer.
		if (cnt == 0) {
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				b.info.flags = info.flags;
				ready.addLast(b);
				++frameCount;
			} else
				pending = b;
			return;
		}
		// w is the free space left in the frame; each copy path fills at most this much and leaves
		// any surplus in d.
		int w = frameBytes - b.info.size;
		byte[] data = b.data;
		if (dropPeriod > 0) {
			cnt = copyWithDrop(data, b.info.size, w, d);
		}
		else if (padPeriod > 0) {
			cnt = copyWithHold(data, b.info.size, w, d);
		}
		else {
			if (w > cnt) w = cnt;
			d.get(data, b.info.size, w);
			cnt = w;
		}
		b.info.size += cnt;
		b.info.flags = info.flags;
		b.info.presentationTimeUs = info.presentationTimeUs;
		// A full frame is queued, and any remaining input is fed back in with info rewritten, e.g.
		// a 10000-byte chunk gives two 4096-byte frames and leaves 1808 bytes pending. End of
		// stream is cleared on the earlier frame so only the last one carries it.
		if (b.info.size == frameBytes) {
			ready.add(b);
			++frameCount;
			if (d.remaining() > 0) {
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					b.info.flags = 0;
				info.offset = d.position();
				info.size = d.remaining();
				addData(info, d);
			}
		} else if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
			ready.addLast(b);
			++frameCount;
		} else
			pending = b;
	}

	/**
	 * Of every dropPeriod input bytes, keeps those whose position is below sampleLimit, e.g. limit
	 * 4 and period 8 keep 4 and skip 4, halving the data. Mode 3 advances dropPos before testing,
	 * shifting the kept window by one byte. dropPos persists, so the pattern continues across
	 * chunks.
	 */
	private int copyWithDrop(byte[] data, int start, int to, ByteBuffer d) {
		int cnt = d.remaining();
		int offset = 0;
		for (int i = 0; i < cnt && offset < to; i++) {
			if (mode == 2) {
				if (dropPos < sampleLimit)
					data[start + offset++] = d.get();
				else 
					d.position(d.position() + 1);
				dropPos = (dropPos + 1) % dropPeriod;
			} else {
				dropPos = (dropPos + 1) % dropPeriod;
				if (dropPos < sampleLimit)
					data[start + offset++] = d.get();
				else 
					d.position(d.position() + 1);
			}
		}
		return offset;
	}

	/**
	 * Of every padPeriod output bytes the first sampleLimit come from input and the rest are
	 * filled. Mode 2 repeats the sampleLimit bytes before, so the input frame is held, or writes 0
	 * where those lie before the buffer; mode 3 writes 0.
	 */
	private int copyWithHold(byte[] data, int start, int to, ByteBuffer d) {
		int offset = 0;
		while (offset < to) {
			if (mode == 2) {
				if (padPos < sampleLimit)
					data[start + offset++] = d.get();
				else {
					if (start + offset >= sampleLimit)
						data[start+offset] = data[start+offset-sampleLimit];
					else
						data[start+offset] = 0;
					offset++;
				}
			} else {
				if (padPos < sampleLimit)
					data[start + offset++] = d.get();
				else {
					data[start+offset] = 0;
					offset++;
				}
			}
			// Stops only at the end of a period once the input is used up, so the fill bytes after
			// the last input bytes are still written and the next call starts a fresh period.
			if (d.remaining() <= 0 && (padPos == padPeriod -1))
			{
				padPos = (padPos + 1) % padPeriod;
				break;
			}
			padPos = (padPos + 1) % padPeriod;
		}
		return offset;		
	}
	
	public BufferPools.PooledBuffer pollFrame() {
		BufferPools.PooledBuffer b = null;
		if (!ready.isEmpty()) {
			b = ready.removeFirst();
			++polledCount;
		}
		// The returned buffer is also put back into pool, so the pool and the caller hold the same
		// object.
		if (b != null && pool.size() < maxPoolSize) {
			pool.add(b);
		}
		return b;
	}
	
	public int getReadyCount() {
		return ready.size();
	}
	/**
	 * Same flow as addData, but widens the data; addData delegates here when passThrough is set.
	 */
	public void addDataPadded(MediaCodec.BufferInfo info, ByteBuffer d) {
		if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
			Log.e("AudioMix", "结束标志");
		}
		BufferPools.PooledBuffer b = null;
		if (pending != null) {
			b = pending;
			pending = null;
		} else {
			if (!pool.isEmpty())
			{
				b = pool.removeFirst();
				b.reset();
			} else
				b = new BufferPools.PooledBuffer();
		}

		if (d.remaining() != info.size) {
			d.limit(info.offset + info.size);
			d.position(info.offset);
		}
		int cnt = d.remaining();
		if (cnt == 0) {
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				b.info.flags = info.flags;
				ready.addLast(b);
				++frameCount;
			} else
				pending = b;
			return;
		}
		int w = frameBytes - b.info.size;
		byte[] data = b.data;
		if (dropPeriod > 0) {
			cnt = copyWithDropPad(data, b.info.size, w, d);
		}
		else if (padPeriod > 0) {
			cnt = copyWithHoldPad(data, b.info.size, w, d);
		}
		else {
			// Each input byte becomes two output bytes, so the copy is capped at twice the input
			// and reads only w/2 bytes.
			if (w > cnt*padMode) w = cnt*padMode;
			if (padMode == 1)
				d.get(data, b.info.size, w);
			else {
				// 每2字节样本扩展为4字节，高位在后、前两字节补0
				d.get(data, b.info.size, w/2);
				// Runs from the last sample down because each 4-byte target lies at or beyond its
				// 2-byte source, e.g. a b c d becomes 0 0 a b 0 0 c d without overwriting unread
				// bytes.
				for (int i = w/4; i > 0; --i) {
					data[b.info.size+i*4-1] = data[b.info.size+i*2-1];
					data[b.info.size+i*4-2] = data[b.info.size+i*2-2];
					data[b.info.size+i*4-3] = 0;
					data[b.info.size+i*4-4] = 0;
				}
			}
			cnt = w;
		}
		b.info.size += cnt;
		b.info.flags = info.flags;
		b.info.presentationTimeUs = info.presentationTimeUs;
		if (b.info.size == frameBytes) {
			ready.add(b);
			++frameCount;
			if (d.remaining() > 0) {
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					b.info.flags = 0;
				info.offset = d.position();
				info.size = d.remaining();
				addData(info, d);
			}
		} else if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
			ready.addLast(b);
			++frameCount;
		} else
			pending = b;
	}
	
	/**
	 * Like copyWithDrop, but the first dropped position of each period writes zero bytes (two in
	 * mode 2, one in mode 3), each guarded so the frame's free space is not exceeded.
	 */
	private int copyWithDropPad(byte[] data, int start, int to, ByteBuffer d) {
		int cnt = d.remaining();
		int offset = 0;
		for (int i = 0; i < cnt && offset < to; i++) {
			if (mode == 2) {
				if (dropPos < sampleLimit)
					data[start + offset++] = d.get();
				else {
					if (dropPos == sampleLimit && offset < to) {
						data[start + offset++] = 0;
					}
					if (dropPos == sampleLimit && offset < to) {
						data[start + offset++] = 0;
					}
					d.position(d.position() + 1);
				}
				dropPos = (dropPos + 1) % dropPeriod;
			} else {
				dropPos = (dropPos + 1) % dropPeriod;
				if (dropPos < sampleLimit)
					data[start + offset++] = d.get();
				else {
					if (dropPos == sampleLimit && offset < to) {
						data[start + offset++] = 0;
					}
					d.position(d.position() + 1);
				}
			}
		}
		return offset;
	}

	private int copyWithHoldPad(byte[] data, int start, int to, ByteBuffer d) {
		int offset = 0;
		// Every multi-byte write below checks offset < to, so the fill bytes of one position never
		// run past the frame's free space.
		while (offset <= to) {
			if (offset == to)
				break; 
			if (mode == 2) {
				if (padPos < sampleLimit)
					data[start + offset++] = d.get();
				else {
					if (padPos == sampleLimit && offset < to) {
						data[start + offset++] = 0;
					}
					if (padPos == sampleLimit && offset < to) {
						data[start + offset++] = 0;
					}
					
					if (offset < to) {
						if (start > 0)
							data[start+offset] = data[start+offset-1];
						else
							data[start+offset] = 0;
					}
					if (padPos == padPeriod - 1 && offset < to) {
						data[start + offset++] = 0;
					}
					if (padPos == padPeriod - 1 && offset < to) {
						data[start + offset++] = 0;
					}
					if (offset < to)
						offset++;
				}
			} else {
				if (padPos < sampleLimit)
					data[start + offset++] = d.get();
				else {
					data[start+offset] = 0;
					offset++;
				}
			}
			if (d.remaining() <= 0 && (padPos == padPeriod -1))
			{
				padPos = (padPos + 1) % padPeriod;
				break;
			}
			padPos = (padPos + 1) % padPeriod;
		}
		return offset;		
	}
}

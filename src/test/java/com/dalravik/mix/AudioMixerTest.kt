package com.dalravik.mix

import android.media.AudioFormat
import android.media.MediaFormat
import com.video.converter.SurfaceEncoder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The output's audio track (AudioMixer → FrameAssembler → AacEncoder → SurfaceEncoder's muxer)
 * on Robolectric's codec shadows: the tracks are raw 16-bit PCM, the shadow decoders pass it
 * through, and the registered "AAC encoder" copies each frame, so the muxer file holds the mixed
 * PCM frames in order.
 */
@RunWith(RobolectricTestRunner::class)
class AudioMixerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun mixesResampledBackgroundWithVolumesAndClampsIntoTheMuxer() {
        val frames = 6 * 1024
        // Main 44.1 kHz: left swings to the limits, right ramps.
        val mainL = IntArray(frames) { if (it % 2 == 0) 32000 else -32000 }
        val mainR = IntArray(frames) { (it % 200) * 100 - 10000 }
        // Background at twice the rate: every odd frame must be dropped by the 2:1 resampling.
        val out = mix(frames, { n -> intArrayOf(mainL[n], mainR[n]) }, 88200, 4 * frames, 0.5f) { r ->
            if (r % 2 == 0) intArrayOf((r / 2 % 100) * 100, -(r / 2 % 100) * 100) else intArrayOf(12345, 12345)
        }
        for (n in 0 until frames) {
            val bg = n % 100 * 100
            assertEquals("left $n", clamp((mainL[n] * 1f + bg * 0.5f).toInt()), out.short.toInt())
            assertEquals("right $n", clamp((mainR[n] * 1f - bg * 0.5f).toInt()), out.short.toInt())
        }
    }

    @Test
    fun holdsEachFrameOfAHalfRateBackground() {
        val frames = 4 * 1024
        // Background at half the rate: each of its frames is held for two main frames.
        val out = mix(frames, { n -> intArrayOf(n % 300, -(n % 300)) }, 22050, frames, 1f) { r ->
            intArrayOf(1000 + r % 97 * 13, -2000 - r % 89 * 7)
        }
        for (n in 0 until frames) {
            assertEquals("left $n", n % 300 + 1000 + n / 2 % 97 * 13, out.short.toInt())
            assertEquals("right $n", -(n % 300) - 2000 - n / 2 % 89 * 7, out.short.toInt())
        }
    }

    /**
     * Mixes a 44.1 kHz main track of the given stereo frames with a background track, the way
     * VideoConverter runs the audio pass, and returns what reached the muxer (16-bit LE stereo).
     */
    private fun mix(frames: Int, main: (Int) -> IntArray, bgRate: Int, bgFrames: Int, bgVolume: Float, bg: (Int) -> IntArray): ByteBuffer {
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(4096, 4096, ShadowMediaCodec.CodecConfig.Codec { input, output -> output.put(input) }))
        addPcm("/in/main.mp4", 44100, frames, main)
        addPcm("/in/bg.mp3", bgRate, bgFrames, bg)

        val file = tmp.newFile("out.mp4")
        val sink = SurfaceEncoder()
        sink.configure(file.path, 64, 64, 30, 1, 1000000)
        val durationUs = frames * 1000000L / 44100
        val mixer = AudioMixer(sink, durationUs)
        mixer.setSources("/in/main.mp4", 0, durationUs, 1f, "/in/bg.mp3", 0, 0, bgVolume)
        mixer.prepare()
        val format = mixer.outputFormat
        assertEquals(AudioFormat.CHANNEL_IN_STEREO, format.getInteger(MediaFormat.KEY_CHANNEL_MASK))
        val csd = format.getByteBuffer("csd-0")!!
        assertArrayEquals(byteArrayOf(0x12, 0x10), byteArrayOf(csd.get(0), csd.get(1)))
        sink.addAudioTrack(format)
        // As in VideoConverter: the video track ends (and the muxer starts) before the audio pass.
        sink.drainEncoder(true)
        val progress = ArrayList<Float>()
        mixer.start { progress.add(it) }
        sink.stopAndRelease()

        assertTrue(progress.isNotEmpty() && progress.all { it > 0f && it <= 1f })
        assertEquals(progress.sorted(), progress)
        val out = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // Whole 1024-sample frames only, and the end of the audio adds no repeated frame.
        assertEquals(frames * 4, out.capacity())
        return out
    }

    private fun clamp(v: Int) = v.coerceIn(-32768, 32767)

    private fun addPcm(path: String, rate: Int, frames: Int, sample: (Int) -> IntArray) {
        val data = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until frames) sample(i).forEach { data.putShort(it.toShort()) }
        val format = MediaFormat.createAudioFormat("audio/raw", rate, 2)
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, data.array())
    }
}

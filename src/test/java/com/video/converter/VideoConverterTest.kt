package com.video.converter

import android.view.TextureView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * VideoConverter called the way VideoCompressStep calls it, on Robolectric's codec, EGL and GL
 * shadows. GL draws nothing and the shadow video encoder gets no frames, so the output holds only
 * the audio track; what is checked is the run itself: sizes, progress, the status code and the
 * audio written to the muxer.
 */
@RunWith(RobolectricTestRunner::class)
class VideoConverterTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val input = "/sdcard/DCIM/in.mp4"
    private val audio = ConverterInput.audio

    @Test
    fun compressesToTheTargetSizeAndBitrateAndWritesTheAudio() {
        ConverterInput.seed(input, ByteArray(8 * 512) { it.toByte() })
        ConverterInput.renderFrames()
        val (converter, result, progress) = convert()

        assertEquals(VideoConverter.RESULT_SUCCESS, result)
        // 1920x1080 scaled so the short side is 480; setStartSeconds(1000) is 1 Mbps.
        assertEquals(853, converter.encodeWidth)
        assertEquals(480, converter.renderHeight)
        assertEquals(1000000, converter.trimmedRotation)
        // Video reports 0-0.75, the audio pass 0.75-1, ending at 1.
        val audioStart = progress.indexOfFirst { it > 0.75f }
        assertTrue(audioStart > 0 && progress.take(audioStart).all { it <= 0.75f })
        assertEquals(progress.sorted(), progress)
        assertEquals(1f, progress.last())
        // The audio samples reach the muxer unchanged, each once.
        assertArrayEquals(audio, File(converter.outputPath).readBytes())
    }

    @Test
    fun endsWithTwoWhenAtMostOneFrameIsWritten() {
        ConverterInput.seed(input, ByteArray(0))
        val (converter, result, _) = convert()
        assertEquals(2, result)
        assertTrue(File(converter.outputPath).exists())
    }

    @Test
    fun endsWithAnErrorWhenNoFrameArrives() {
        // The plain shadow decoder never renders to the Surface, so the frame wait times out.
        ConverterInput.seed(input, ByteArray(4 * 512))
        val (_, result, _) = convert()
        assertEquals(VideoConverter.RESULT_ERROR, result)
    }

    @Test
    fun playsTheInputsAudioDuringTheRunWhenAPreviewIsGiven() {
        ConverterInput.seed(input, ByteArray(0))
        val played = java.io.ByteArrayOutputStream()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(played) { played.write(data) } }
        convert(TextureView(RuntimeEnvironment.getApplication()))
        val deadline = System.currentTimeMillis() + 5000
        while (synchronized(played) { played.size() } < audio.size && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertArrayEquals(audio, synchronized(played) { played.toByteArray() })
    }

    private fun convert(preview: TextureView? = null): Triple<VideoConverter, Int, List<Float>> {
        val done = CountDownLatch(1)
        var result = -1
        val progress = ArrayList<Float>()
        val converter = VideoConverter(RuntimeEnvironment.getApplication())
        converter.setInput(input, File(tmp.root, "temp/out.mp4").path, preview)
        converter.setSize(853, 480)
        converter.setStartSeconds(1000)
        converter.start(object : VideoConverter.ConverterListener {
            override fun onProgress(process: Float) {
                synchronized(progress) { progress.add(process) }
            }

            override fun onFinished(converter: VideoConverter?, code: Int) {
                result = code
                done.countDown()
            }
        })
        assertTrue("onFinished", done.await(30, TimeUnit.SECONDS))
        return Triple(converter, result, synchronized(progress) { ArrayList(progress) })
    }
}

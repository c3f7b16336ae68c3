package com.video.converter

import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.view.Surface
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.nio.ByteBuffer

/**
 * A 1920x1080 input video for the converter on Robolectric's shadows: its metadata, a video/avc
 * track and an AAC track, whose samples the shadow extractor hands out in buffer-sized chunks.
 */
object ConverterInput {
    val audio = ByteArray(4 * 4096) { (it * 7).toByte() }

    fun seed(path: String, video: ByteArray) {
        mapOf(18 to "1920", 19 to "1080", 24 to "0", 20 to "8000000", 25 to "30",
                MediaMetadataRetriever.METADATA_KEY_DURATION to "1000")
                .forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(path, key, value) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", 1920, 1080), video)
        // An AAC main track at full volume is copied as it is (AudioMixer's passthrough).
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), audio)
    }

    /**
     * The shadow decoder has no Surface output: this one posts a frame to its output Surface for
     * each input it takes. The shadow hands outputs out one dequeue late (after its format change),
     * so the frame for the end-of-stream input stands for the last data buffer.
     */
    fun renderFrames() {
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(512, 512, object : ShadowMediaCodec.CodecConfig.Codec {
            var surface: Surface? = null
            override fun onConfigured(format: MediaFormat?, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                this.surface = surface
            }

            override fun process(input: ByteBuffer, output: ByteBuffer) {
                output.put(input)
                surface?.let { it.unlockCanvasAndPost(it.lockCanvas(null)) }
            }
        }))
    }
}

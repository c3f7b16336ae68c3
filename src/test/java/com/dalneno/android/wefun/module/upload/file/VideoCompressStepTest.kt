package com.dalneno.android.wefun.module.upload.file

import android.os.Bundle
import com.dalneno.android.common.util.MediaFiles
import com.dalneno.android.wefun.module.upload.MediaItem
import com.dalneno.android.wefun.module.upload.UploadInfo
import com.video.converter.ConverterInput
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.RandomAccessFile

/**
 * The upload's compression step on Robolectric's codec shadows (see ConverterInput): a large
 * 1920x1080 video goes through VideoConverter, and the upload takes the output only when the
 * conversion succeeded.
 */
@RunWith(RobolectricTestRunner::class)
class VideoCompressStepTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun uploadsTheCompressedVideo() {
        ConverterInput.renderFrames()
        val item = compress(ByteArray(8 * 512))
        assertEquals(File(MediaFiles.instance.tempDir, "t1.mp4").path, item.path)
        assertArrayEquals(ConverterInput.audio, File(item.path).readBytes())
    }

    @Test
    fun keepsTheOriginalWhenTheConversionFails() {
        // No frame ever arrives from the plain shadow decoder: the run ends with code 1 and leaves
        // an output file behind.
        val item = compress(ByteArray(4 * 512))
        assertEquals(File(tmp.root, "in.mp4").path, item.path)
        assertTrue(File(MediaFiles.instance.tempDir, "t1.mp4").exists())
    }

    private fun compress(video: ByteArray): MediaItem {
        val input = tmp.newFile("in.mp4")
        // Files under 15 MiB are uploaded as they are.
        RandomAccessFile(input, "rw").use { it.setLength(15L * 1024 * 1024) }
        ConverterInput.seed(input.path, video)
        val item = MediaItem(path = input.path, mimeType = "video/mp4", isVideo = true)
        val info = UploadInfo(tempId = "t1", opType = 0, hasVideo = true, materials = arrayListOf(item))
        VideoCompressStep(RuntimeEnvironment.getApplication(), info, null, null).run(Bundle(), null)
        return item
    }
}

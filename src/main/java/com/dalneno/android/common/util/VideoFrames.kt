package com.dalneno.android.common.util

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File
import java.io.FileOutputStream

/**
 * Reads a video's size and saves its first frame as a cover image.
 */
class VideoFrames private constructor() {

    fun readVideoMetadata(path: String): VideoMetadata {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
            val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
            val rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toIntOrNull() ?: 0
            return VideoMetadata(width, height, rotation)
        } catch (e: Exception) {
            e.printStackTrace()
            return VideoMetadata(0, 0, 0)
        } finally {
            retriever.release()
        }
    }

    /**
     * Saves the first frame as a jpg in the temp dir; null when no frame can be read.
     */
    fun saveFrame(videoPath: String): String? {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(videoPath)
            val frame = retriever.getFrameAtTime(0) ?: return null
            val file = File(MediaFiles.instance.tempDir, File(videoPath).nameWithoutExtension + ".jpg")
            FileOutputStream(file).use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            return file.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            retriever.release()
        }
    }

    companion object {
        @JvmField
        val instance = VideoFrames()
    }
}

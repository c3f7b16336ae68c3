package com.dalneno.android.common.util

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.FileProvider
import com.dalneno.android.wefun.AppApplication
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * The app's media and cache folders and a few file helpers. The cache folders sit in the app's
 * external cache dir and the media folders in its external files dir, each falling back to the
 * internal one when no external storage is available. Every folder is created when it is asked
 * for.
 */
class MediaFiles private constructor() {

    val mp4Suffix = ".mp4"
    val zipSuffix = ".zip"
    val gifSuffix = ".gif"
    val gifMimeType = "image/gif"

    private val app: Context
        get() = AppApplication.instance

    /**
     * Everything the "clear cache" setting deletes: temp files and the video cache.
     */
    val cacheDir: String
        get() = ensureDir(app.externalCacheDir ?: app.cacheDir)

    /**
     * Short-lived files: crops, archives to upload, compressed videos, share images.
     */
    val tempDir: String
        get() = ensureDir(File(cacheDir, "temp"))

    /**
     * The video player's download cache.
     */
    val videoDir: String
        get() = ensureDir(File(cacheDir, "video"))

    /**
     * Photos and videos taken with the camera.
     */
    val mediaDir: String
        get() = ensureDir(app.getExternalFilesDir("media") ?: File(app.filesDir, "media"))

    /**
     * Pictures saved from the viewer.
     */
    val dcimDir: String
        get() = ensureDir(app.getExternalFilesDir(Environment.DIRECTORY_DCIM) ?: File(app.filesDir, Environment.DIRECTORY_DCIM))

    /**
     * A uri for a new file in mediaDir, named by the current time, that a camera app can write
     * to. The uri's last path segment is the file name.
     */
    fun createUri(context: Context, suffix: String = ".jpg"): Uri {
        val file = File(mediaDir, System.currentTimeMillis().toString() + suffix)
        return if (Build.VERSION.SDK_INT >= 24) {
            FileProvider.getUriForFile(context, context.packageName + ".provider", file)
        } else {
            Uri.fromFile(file)
        }
    }

    /**
     * Returns whether the file existed and was deleted.
     */
    fun deleteFile(path: String): Boolean {
        val file = File(path)
        return file.exists() && file.delete()
    }

    fun computeMd5(file: File): String {
        return digest(file, "MD5")
    }

    fun computeSha256(file: File): String {
        return digest(file, "SHA-256")
    }

    /**
     * The file's digest as lower-case hex.
     */
    private fun digest(file: File, algorithm: String): String {
        val md = MessageDigest.getInstance(algorithm)
        FileInputStream(file).use { input ->
            val buffer = ByteArray(8192)
            var read = input.read(buffer)
            while (read != -1) {
                md.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        val sb = StringBuilder()
        for (b in md.digest()) {
            sb.append(String.format("%02x", b.toInt() and 0xFF))
        }
        return sb.toString()
    }

    private fun ensureDir(dir: File): String {
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir.absolutePath
    }

    companion object {
        @JvmField
        val instance = MediaFiles()
    }
}

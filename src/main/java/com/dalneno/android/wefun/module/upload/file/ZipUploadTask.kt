/*
 * Packs the upload's materials into one timestamped zip in the media temp folder, then puts the
 * archive path in the Bundle under "file" and passes it to the next UploadStep. Materials come
 * from the PublishInfoProvider when it returns a list, and from UploadInfo otherwise. Failures
 * reach the Handler as a StepResult with state -1. An empty material list reports state 0 and goes
 * straight to the next step without an archive. The Boolean result is true unless the archive is
 * missing afterwards or the following step returns false.
 */
package com.dalneno.android.wefun.module.upload.file

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import androidx.core.app.ActivityCompat
import com.dalneno.android.common.util.Logger
import com.dalneno.android.common.util.MediaFiles
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.upload.StepResult
import com.dalneno.android.wefun.module.upload.UploadInfo
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale
import java.text.SimpleDateFormat
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ZipUploadTask(
    private val ctx: Context,
    private val uploadInfo: UploadInfo,
    val next: UploadStep<Any>?,
    val source: PublishInfoProvider?
) : UploadStep<Any> {

    /**
     * Returns the Boolean from zipFiles as Any so this step fits the UploadStep<Any> chain.
     */
    override fun run(args: Bundle, handler: Handler?): Any {
        return zipFiles(args, handler)
    }

    fun zipFiles(args: Bundle, handler: Handler?): Boolean {

        var item = source?.getMaterials() ?: uploadInfo.materials

        // The storage permission is only required when there is something to write; a null or
        // empty list skips this check and falls through to the no-material path at the end.
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
            item?.isNotEmpty() == true
        ) {
            val info = ctx.getString(R.string.publish_zip_permission_failed)
            sendResult(handler, -1, info, null)
            return false
        }

        Logger.debug("begin to zip files...", tag = "pdw")

        val startTime = System.currentTimeMillis()
        if (item?.isNotEmpty() == true) {

            val zipFile = createArchiveFile()
            try {
                if (!zipFile.parentFile.exists()) {
                    zipFile.parentFile.mkdirs()
                }
                if (zipFile.exists()) {
                    zipFile.delete()
                }

                val bos = BufferedOutputStream(FileOutputStream(zipFile))
                val zos = ZipOutputStream(bos)

                // Each file is copied through a 10 KiB buffer, so memory use does not grow with
                // file size.
                val bytes = ByteArray(10 * 1024)
                var i = 0
                val size = item.size
                while (i < size) {
                    // entries are numbered from 1 and keep the source file's extension
                    val entryName = (i+1).toString() + getExtension(item[i].path)
                    val file = File(item[i].path)
                    val entry = ZipEntry(entryName)
                    entry.time = file.lastModified()
                    entry.isDirectory
                    // Setting the size up front makes closeEntry throw a ZipException if the bytes
                    // copied differ, for example when the file changes during the copy, and that
                    // exception lands in the catch below.
                    entry.size = file.length()

                    zos.putNextEntry(entry)
                    val bis = BufferedInputStream(FileInputStream(file))

                    var read = bis.read(bytes)
                    while (read != -1) {
                        zos.write(bytes, 0, read)
                        read = bis.read(bytes)
                    }
                    bis.close()
                    zos.closeEntry()

                    Logger.debug("No.$i file($entryName) is wrote completed.", tag = "pdw")
                    ++i
                }
                zos.flush()
                zos.close()
                Logger.debug("zipping files is done, takes ${System.currentTimeMillis() - startTime}", tag = "pdw")
            } catch (e: Exception) {
                e.printStackTrace()
                val info = ctx.getString(R.string.publish_zip_failed)
                sendResult(handler, -1, info, null)
                MediaFiles.instance.deleteFile(zipFile.absolutePath)
            }

            // Success is judged by the archive still being on disk, so a failed write whose file
            // was removed in the catch returns false here.
            if (zipFile.exists()) {
                args.putString("file", zipFile.absolutePath)
                // hand the archive to the next step, or finish here when there is none
                return (next?.run(args, handler) ?: start(ctx, handler)) != false
            }

            return false
        }

        val info = ctx.getString(R.string.publish_no_material_to_zip)
        sendResult(handler, 0, info, null)

        // With no next step, null != false is true, so the no-material case counts as success.
        return next?.run(args, handler) != false
    }

    /**
     * The name has one-second resolution, so two runs in the same second get the same path;
     * zipFiles deletes any existing file there before writing.
     */
    private fun createArchiveFile(): File {
        val format = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault())
        return File(MediaFiles.instance.tempDir, "${format.format(System.currentTimeMillis())}${MediaFiles.instance.zipSuffix}")
    }

    /**
     * Does nothing without a handler; every result is sent with what and StepResult code 105, and
     * a null msg is sent as an empty string.
     */
    private fun sendResult(handler: Handler?, state: Int, msg: String?, data: Any?) {
        handler?.let {
            val message = Message.obtain()
            message.what = 105
            message.obj = StepResult(105, state, msg ?: "", data)
            it.sendMessage(message)
        }
    }

    /**
     * Takes everything from the last dot of the file name, so "/m/clip.tar.gz" gives ".gz"; with no
     * dot in the file name it gives "".
     */
    private fun getExtension(path: String): String {
        // A dot only counts if it follows the last slash, so "/m.d/clip" gives -1 and an empty
        // extension rather than ".d/clip".
        val i = path.lastIndexOf(".").takeIf { it > path.lastIndexOf("/") } ?: -1
        return if (i >= 0) path.substring(i) else ""
    }

}

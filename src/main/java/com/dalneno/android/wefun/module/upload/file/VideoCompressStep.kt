/*
 * Optionally shrinks the post's video before the next step runs. When uploadInfo.hasVideo is set,
 * the first material is checked and, if it is large enough, transcoded so its short side becomes
 * 480 pixels. The calling thread blocks on a CountDownLatch until the converter's onFinished
 * callback. On success the material's path is switched to the output file for later steps. A code
 * 104 message with status 0 is then sent, followed by the next step or, if there is none, the done
 * message.
 */
package com.dalneno.android.wefun.module.upload.file

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import com.dalneno.android.common.util.Logger
import com.dalneno.android.common.util.MediaFiles
import com.dalneno.android.common.util.VideoFrames
import com.dalneno.android.wefun.module.upload.MediaItem
import com.dalneno.android.wefun.module.upload.StepResult
import com.dalneno.android.wefun.module.upload.UploadInfo
import com.video.converter.VideoConverter
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CountDownLatch

/**
 * 视频压缩
 */
class VideoCompressStep(private val context: Context,
                        private val uploadInfo: UploadInfo,
                        val next: UploadStep<Any>?,
                        val provider: PublishInfoProvider?) : UploadStep<Any> {

    @Throws(FileNotFoundException::class)
    override fun run(args: Bundle, mHandler: Handler?): Any {
        var ret = compressMaterials(args, mHandler)
        return ret
    }

    private fun compressMaterials(args: Bundle, mHandler: Handler?): Boolean {
        // The provider's list is preferred. If it is null, uploadInfo.materials is used, and !!
        // throws when that is null too.
        var finalMaterials = provider?.getMaterials() ?: uploadInfo.materials!!
        //等待压缩完成再执行下一步
        if (uploadInfo.hasVideo) {
            compressMaterial(finalMaterials[0])
        }
        // Status is 0 whether or not the conversion succeeded.
        mHandler?.let {
            val message = Message.obtain().apply {
                what = 104
                obj = StepResult(104, 0, "ok", null)
            }
            it.sendMessage(message)
        }
        val ret = next?.run(args, mHandler)
        if (ret == null) {
            sendDone(context, mHandler)
        }
        return ret != false
    }

    @Throws(FileNotFoundException::class)
    private fun compressMaterial(material: MediaItem) {
        val originalPath = material.path
        val start = System.currentTimeMillis()
        val videoMetaData = VideoFrames.instance.readVideoMetadata(originalPath)
        val file = File(originalPath)
        //短边低于500或者文件大小小于15M不用压缩
        val skipCompress = Math.min(videoMetaData.width, videoMetaData.height) < 500 || file.length() < 15 * 1024 * 1024

        if (skipCompress) {
            Logger.debug("video does not need to compress, size is ${videoMetaData.width}*${videoMetaData.height}, length=${file.length()}", tag = "pdw")
        } else {
            val tempDir = MediaFiles.instance.tempDir
            // The output file name is tempId plus the mp4 suffix.
            val outFile = File(tempDir, uploadInfo.tempId + MediaFiles.instance.mp4Suffix)
            Logger.debug("begin compress:${material.path}", tag = "pdw")
            val latch = CountDownLatch(1)
            var result = VideoConverter.RESULT_ERROR
            val videoConvertor = VideoConverter(context)
            val maxSide = 480f
            val minSide = Math.min(videoMetaData.width, videoMetaData.height)
            // The scale keeps the aspect ratio and sets the short side to 480. For 1920x1080, p =
            // 480 / 1080 ≈ 0.444, which gives 853x480 after truncation.
            val p = maxSide * 1.0f / minSide
            val scaleWidth = (videoMetaData.width * p).toInt()
            val scaleHeight = (videoMetaData.height * p).toInt()

            videoConvertor.setInput(originalPath, outFile.absolutePath, null)//outPath output
            videoConvertor.setSize(scaleWidth, scaleHeight)
            videoConvertor.setStartSeconds(1000)
            Logger.debug("input size: ${videoMetaData.width}*${videoMetaData.height}, and scale to $scaleWidth*$scaleHeight   ", tag = "pdw")
            videoConvertor.start(object : VideoConverter.ConverterListener {
                override fun onFinished(converter: VideoConverter?, status: Int) {
                    Logger.debug("finish compress:${System.currentTimeMillis() - start}", tag = "pdw")
                    // result is written in the callback and read only after the latch releases.
                    result = status
                    latch.countDown()
                }

                override fun onProgress(progress: Float) {
                    Logger.debug("compress progress:$progress", tag = "pdw")
                }
            })

            try {
                // If the wait is interrupted, result stays RESULT_ERROR unless onFinished already
                // ran, so the original path is kept.
                latch.await()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            // The material path switches to the output only when the conversion succeeded;
            // otherwise the original path stays.
            if (result == VideoConverter.RESULT_SUCCESS && outFile.exists()) {
                var path = outFile.absolutePath
                material.path = path
            }
        }
    }
}

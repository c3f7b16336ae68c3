/*
 * Validates the post locally before any network step. The text must be at most 240 characters,
 * there must be text or at least one material, and for opType 2 the topic must be present with a
 * non-negative id. Provider values win over uploadInfo. The outcome is logged and sent as a code
 * 101 message with status 0 or -1, and only a passing check runs the next step.
 */
package com.dalneno.android.wefun.module.upload.file

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import com.dalneno.android.common.util.Logger
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.upload.StepResult
import com.dalneno.android.wefun.module.upload.UploadInfo
import java.io.FileNotFoundException

/**
 * 本地检测字数限制
 */
class LocalCheckStep(private val context: Context,
                     private val uploadInfo: UploadInfo,
                     val next: UploadStep<Any>?,
                     val provider: PublishInfoProvider?) : UploadStep<Any> {

    @Throws(FileNotFoundException::class)
    override fun run(args: Bundle, mHandler: Handler?): Any {
        return checkLocally(args, mHandler)
    }

    private fun checkLocally(args: Bundle, mHandler: Handler?): Boolean {
        //本地检查数据合法性
        val localMaxLength = 240
        var ret = true
        var result = "Check material locally process pass"
        var originalDesc = provider?.getText() ?: uploadInfo.desc
        var finalMaterials = provider?.getMaterials() ?: uploadInfo.materials
        var topic = provider?.getTopic() ?: uploadInfo.topic
        var hasText = (!originalDesc.isNullOrEmpty())
        // Text over the limit fails: 241 characters gives false and the limit message formatted
        // with 240. No text leaves ret true at this point.
        ret = if (hasText) originalDesc!!.length <= localMaxLength else ret
        result = if (hasText && !ret) context.getString(R.string.publish_illegal_words_numbers, localMaxLength) else result

        if (ret) {
            // Reached only if the length check passed. Empty text with a null or empty material
            // list fails.
            ret = hasText || (finalMaterials != null && finalMaterials!!.isNotEmpty())
            result = if (ret) result else context.getString(R.string.publish_process_local_check_failed)
        }
        //opType 为 2 时必须带有效话题
        val topicInvalid = ret && uploadInfo.opType == 2 && (topic == null || topic!!.id < 0)
        if (topicInvalid) {
            ret = false
            result = context.getString(R.string.publish_topic_empty_hint)
        }
        mHandler?.let {
            val message = Message.obtain().apply {
                what = 101
                obj = StepResult(101, if (ret) 0 else -1, result, null)
            }
            it.sendMessage(message)
        }
        Logger.debug(result, tag = "pdw")
        if (ret) {
            var bundleRet = next?.run(args, mHandler)
            // A null result means there is no next step, so this step is the last one and sends
            // the done message itself.
            if (bundleRet == null) {
                sendDone(context, mHandler)
            }
            return bundleRet != false
        }
        return false
    }
}

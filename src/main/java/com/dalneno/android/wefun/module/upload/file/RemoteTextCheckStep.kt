/*
 * Asks the server to check the post text with IsCheck "1" before publishing. It uses the
 * provider's text when that is non-null, otherwise uploadInfo.desc. The result goes to the handler
 * as a code 102 message with status 0 or -1, and only a passing check runs the next step.
 */
package com.dalneno.android.wefun.module.upload.file

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import com.dalneno.android.wefun.module.upload.StepResult
import com.dalneno.android.wefun.module.upload.UploadInfo
import com.dalneno.http.HttpManager
import java.io.FileNotFoundException

/**
 * 文本远程检测
 */
class RemoteTextCheckStep(private val context: Context,
                          private val uploadInfo: UploadInfo,
                          val next: UploadStep<Any>?,
                          val provider: PublishInfoProvider?) : UploadStep<Any> {

    @Throws(FileNotFoundException::class)
    override fun run(args: Bundle, mHandler: Handler?): Any {
        return checkRemotely(args, mHandler)
    }

    private fun checkRemotely(args: Bundle, mHandler: Handler?): Boolean {
        var result = "ok"
        var isOk: Boolean
        val desc = provider?.getText() ?: uploadInfo.desc
        // Null, empty or whitespace-only text passes without a request and keeps the message "ok".
        if (desc.isNullOrBlank()) {
            isOk = true
        } else {
            val res = HttpManager.createBasicRequest(context)
                    .baseUrl("https://forum.example/action.ashx/socialpostaction/2001")
                    .addParam("Desc", desc)
                    .addParam("IsCheck", "1")
                    .buildCall()
                    .execute(String::class.java)
            isOk = res.isSuccess
            // The server's message replaces "ok" only when it is non-null.
            result = res.resultMessage ?: result
        }
        mHandler?.let {
            val message = Message.obtain().apply {
                what = 102
                obj = StepResult(102, if (isOk) 0 else -1, result, null)
            }
            it.sendMessage(message)
        }
        if (isOk) {
            var ret = next?.run(args, mHandler)
            // A null result means there is no next step, so the done message is sent here. The
            // return is true unless the next step returned false.
            if (ret == null) {
                sendDone(context, mHandler)
            }
            return ret != false
        }
        return isOk
    }
}

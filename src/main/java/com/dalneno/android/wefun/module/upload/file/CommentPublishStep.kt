/*
 * Sends the post text to the server with IsCheck "0" and, when the server accepts it, finishes the
 * local record and continues the chain. Text and topic come from the provider when it returns
 * non-null values, otherwise from uploadInfo. ResId and IsComment from the reply go into the
 * shared args Bundle, and a code 103 message reports the outcome. On success the done message is
 * sent, the material status is set to 3 and the next step runs.
 */
package com.dalneno.android.wefun.module.upload.file

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import com.dalneno.android.wefun.db.AppDB
import com.dalneno.android.wefun.module.upload.Category
import com.dalneno.android.wefun.module.upload.UploadInfo
import com.dalneno.android.wefun.module.upload.UploadTaskInfo
import com.dalneno.android.wefun.module.upload.StepResult
import com.dalneno.http.HttpManager
import org.json.JSONObject
import java.io.FileNotFoundException

/**
 * 评论发布处理
 */
class CommentPublishStep(private val context: Context,
                         private val uploadInfo: UploadInfo,
                         val next: UploadStep<Any>?,
                         val provider: PublishInfoProvider?) : UploadStep<Any> {

    @Throws(FileNotFoundException::class)
    override fun run(args: Bundle, mHandler: Handler?): Any {
        return postComment(args, mHandler)
    }

    private fun postComment(args: Bundle, mHandler: Handler?): Boolean {
        val res = HttpManager.createBasicRequest(context)
                .baseUrl("https://forum.example/action.ashx/socialpostaction/2001")
                .addParam("Desc", provider?.getText() ?: uploadInfo.desc)
                .addParam("IsCheck", "0")
        // A topic is sent only when its id is positive, so an id of 0 or below posts without
        // TopicId.
        var topic: Category.Topic? = provider?.getTopic() ?: uploadInfo.topic
        topic?.let {
            if (it.id > 0) {
                res.addIntParam("TopicId", topic!!.id)
            }
        }

        uploadInfo.resIdOfComment?.let { res.addParam("CommentToResId", uploadInfo.resIdOfComment) }
        uploadInfo.userIdToAt?.let { res.addParam("RemindUids", uploadInfo.userIdToAt) }
        uploadInfo.parentCommentId?.let { res.addParam("ParentCommentId", uploadInfo.parentCommentId) }
        val builder = res.buildCall()
        val response = builder.execute(String::class.java)
        val json = response.json
        // A missing or unparsable body leaves args unchanged. Parse errors are only printed, so
        // the outcome still depends on response.isSuccess.
        json?.let {
            try {
                var jsonObject = JSONObject(it)
                //保存resid
                var resId = jsonObject.optLong("ResId", 0)
                var isComment = jsonObject.optInt("IsComment", 0) == 1
                args.putBoolean("is_comment", isComment)
                args.putLong("res_id", resId)
                //更新后台资源id到本地库中
                if (resId > 0 && uploadInfo.opType == 2) {
                    AppDB.getInstance(context).materialDao.updateResId(uploadInfo.tempId, resId)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        mHandler?.let {
            val message = Message.obtain().apply {
                what = 103
                obj = StepResult(103, if (response.isSuccess) 0 else -1, response.resultMessage ?: "", null)
            }
            it.sendMessage(message)
        }
        if (response.isSuccess) {
            // The done message goes out before the status update and before the next step, so the
            // handler sees it even if a later step returns false.
            sendDone(context, mHandler)

            var dao = AppDB.getInstance(context).materialDao
            dao.updateStatus(uploadInfo.tempId, 3)
            // With no next step this gives true, because null != false. A next step fails the
            // chain only by returning false.
            return next?.run(args, mHandler) != false
        }

        return false
    }
}

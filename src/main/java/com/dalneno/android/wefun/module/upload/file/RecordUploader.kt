/*
 * Records the content being published, then passes control on. It builds a local Comment from the
 * logged-in user, the text and the materials. For opType 2 it stores a Material row, the kind
 * resumeUpload later reads back by temp id. For opType 3 it posts the Comment on RxBus. It then
 * reports step 107 to the handler and runs the next step, or sendDone if there is none.
 */
package com.dalneno.android.wefun.module.upload.file

import android.content.Context
import android.os.Bundle
import android.os.Handler
import com.dalneno.android.common.message.RxBus
import com.dalneno.android.common.util.Logger
import com.dalneno.android.wefun.comment.Comment
import com.dalneno.android.wefun.comment.MediaType
import com.dalneno.android.wefun.comment.Resource
import com.dalneno.android.wefun.comment.ResourceType
import com.dalneno.android.wefun.comment.SimpleUser
import com.dalneno.android.wefun.db.AppDB
import com.dalneno.android.wefun.db.Material
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.module.upload.StepResult
import com.dalneno.android.wefun.module.upload.UploadInfo
import java.io.FileNotFoundException

/**
 * 记录发布的内容
 */
class RecordUploader(
    private val ctx: Context,
    private val uploadInfo: UploadInfo,
    private val nextUploader: UploadStep<Any>?,
    private val taskParams: PublishInfoProvider?
) : UploadStep<Any> {

    override fun getNextUploader(): UploadStep<Any>? {
        return nextUploader
    }

    override fun getTaskParams(): PublishInfoProvider? = taskParams

    /**
     * run just delegates to execute.
     */
    override fun run(args: Bundle, mHandler: Handler?): Any = execute(args, mHandler)

    @Throws(FileNotFoundException::class)
    override fun execute(args: Bundle, handler: Handler?): Boolean {
        val me = LoginAuthen.instance.currentUser
        // With no logged-in user nothing is recorded and the result is false, but the next step
        // still runs below.
        val result = if (me != null) {
            // A null nickname or face icon becomes an empty string.
            val user = SimpleUser(me.userId, me.nickName ?: "", me.smallFaceIcon ?: "")
            val time = System.currentTimeMillis()
            val id = uploadInfo.tempId
            val content = taskParams?.getText() ?: uploadInfo.desc
            // A missing parent or post id becomes -1.
            val parentId = uploadInfo.parentCommentId?.toLong() ?: -1L
            val postId = uploadInfo.resIdOfComment?.toLong() ?: -1L
            val comment = Comment(tempId = id, parentId = parentId, postId = postId, user = user, time = time, content = content)
            val materials = taskParams?.getMaterials() ?: uploadInfo.materials
            if (!materials.isNullOrEmpty()) {
                // The thumbnail is the cover path unless it is blank, then the file path; picType
                // is GIF whenever isSupportedFormat returns true.
                comment.resources = ArrayList(materials.map {
                    Resource(
                            thumbLink = if (!it.coverPath.isBlank()) it.coverPath else it.path,
                            resType = if (it.isVideo) ResourceType.VIDEO else ResourceType.PIC,
                            picType = if (it.isSupportedFormat()) MediaType.GIF else MediaType.PIC,
                            downloadLink = it.path
                    )
                })
            }

            if (uploadInfo.opType == 2) {
                val topic = taskParams?.getTopic() ?: uploadInfo.topic
                // With no topic, topic?.id.toString() stores the text "null", which resumeUpload's
                // toIntOrNull turns into topic 0.
                AppDB.getInstance(ctx).materialDao.insertMaterial(
                        Material(comment.tempId!!, comment.time, taskParams?.getText()
                                ?: uploadInfo.desc, topic?.id.toString(),
                                uploadInfo.opType, comment.postId, comment.parentId,
                                uploadInfo.userIdToAt?.toLong() ?: -1L,
                                comment.getResourceNames(), comment.getResourceTypes(), "",
                                LoginAuthen.instance.currentUser.userId)
                )
                Logger.debug("insert id:${comment.tempId!!}", tag = "pdw")
            }

            if (uploadInfo.opType == 3) {
                RxBus.getInstance().send(RxBus.createMessage(100000, comment))
            }
            true
        } else false
        // Progress is 0 on success and -1 on failure.
        val n = if (result) 0 else -1
        this.sendMessage(handler, 107, StepResult(107, n))
        // sendDone runs both when there is no next step and when the next step returns null.
        val next = this.getNextUploader()?.execute(args, handler)
                ?: this.sendDone(ctx, handler)
        // True only if this step succeeded and the next step did not return false; a non-Boolean
        // next result counts as success.
        return result && next != false
    }

}

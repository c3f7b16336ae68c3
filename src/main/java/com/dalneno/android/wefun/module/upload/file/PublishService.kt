/*
 * Runs the publish process as one shared instance. upload builds a chain of UploadStep objects and
 * runs it on a background thread. resumeUpload rebuilds an UploadInfo from a stored material row
 * and runs only the upload or comment step, followed by polling. Both paths keep the temp id in a
 * synchronized pending list while work runs and remove it in finally, so isPendingId reports
 * whether a publish is still in flight. A false Boolean result or any exception goes to
 * reportUploadResult, which posts an RxBus message. queryMaterialStatus asks the server for a
 * file's publish status.
 */
package com.dalneno.android.wefun.module.upload.file

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.widget.Toast
import com.dalneno.android.common.message.RxBus
import com.dalneno.android.common.util.BackgroundExecutor
import com.dalneno.android.common.util.DeviceInfo
import com.dalneno.android.common.util.Logger
import com.dalneno.android.common.util.MediaUtil
import com.dalneno.android.wefun.AppApplication
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.db.AppDB
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.module.upload.Category
import com.dalneno.android.wefun.module.upload.MaterialStatus
import com.dalneno.android.wefun.module.upload.UploadInfo
import com.dalneno.android.wefun.module.upload.StepResult
import com.dalneno.android.wefun.feature.main.home.module.upload.content.poll.UploadPollTask
import com.vellano.account.login.AccountManager
import com.dalneno.http.HttpManager
import org.json.JSONObject
import java.io.File

/**
 * 发布服务
 * 包含：上传视频到服务器，内容安全检测，发布帖子，轮询服务器反馈结果
 */
class PublishService private constructor() {

    /**
     * The application context is used so this long-lived singleton holds no shorter-lived context.
     */
    private val ctx: Context = AppApplication.instance

    // 待发布id集合
    private val pendingIds: MutableList<String> = mutableListOf()

    /**
     * 上传流程 链
     */
    private fun buildUploadChain(uploadInfo: UploadInfo, taskParams: PublishInfoProvider?): UploadStep<Any> {
        // （Step）发布结果轮询任务，最后一个
        val uploadPollTask = UploadPollTask(ctx, uploadInfo, null, taskParams)
        // （Step）上传任务，或非流程任务，评论
        val materials = (taskParams?.getMaterials() ?: uploadInfo.materials)!!
        // With no materials, the chain publishes through CommentPublishStep instead of UploadTask;
        // if both sources give null, the !! above throws before any step is built.
        val uploadTask = if (materials.isNotEmpty()) UploadTask(ctx, uploadInfo, uploadPollTask, taskParams)
        else CommentPublishStep(ctx, uploadInfo, uploadPollTask, taskParams)
        // （Step）压缩上传任务
        val zipUploadTask = ZipUploadTask(ctx, uploadInfo, uploadTask, taskParams)
        // （Step）记录发布的内容
        val recordUploader = RecordUploader(ctx, uploadInfo, zipUploadTask, taskParams)
        // （Step）文本安全检测，调用远程检测
        val remoteCheckStep = RemoteTextCheckStep(ctx, uploadInfo, recordUploader, taskParams)
        // （Step）文本安全检测，调用本地检测
        val localCheckStep = LocalCheckStep(ctx, uploadInfo, remoteCheckStep, taskParams)

        // （Step）视频压缩任务
        val step = VideoCompressStep(ctx, uploadInfo, localCheckStep, taskParams)
        // Steps are built backwards because each one takes its successor in the constructor. They
        // run in this order: compress, local check, remote check, record, zip upload, upload or
        // comment, poll.
        return step
    }


    /**
     * 上传
     */
    fun upload(handler: Handler?, uploadInfo: UploadInfo, taskParams: PublishInfoProvider?): Boolean {
        // The check runs on the calling thread and starts nothing on failure; Toast needs a thread
        // with a Looper, so upload is expected to be called from one.
        if (!DeviceInfo.isNetworkAvailable(ctx)) {
            Toast.makeText(ctx, R.string.common_network_fail, Toast.LENGTH_SHORT).show()
            return false
        }
        // The chain is built on the calling thread, so an exception while building it reaches the
        // caller instead of reportUploadResult.
        val uploader = buildUploadChain(uploadInfo, taskParams)
        BackgroundExecutor.runInBackground {
            try {
                val app = AppApplication.instance
                app.logEvent(uploadInfo.eventId, "A_${uploadInfo.opType}") // 进入服务
                // The id becomes pending only once the background job starts, which can be after
                // upload has already returned true.
                addPendingId(uploadInfo.tempId)
                sendStartMessage(handler) // 开始上传消息
                LoginAuthen.instance.initConfig(ctx)
                // Each step receives this Bundle and passes it to its successor.
                val result = uploader.execute(Bundle(), handler)
                // Only a Boolean false counts as failure; true logs the S_ event, and any
                // non-Boolean result does neither.
                when (result) {
                    is Boolean -> if (!result) {
                        // Passing uploadInfo makes reportUploadResult also log the S_ event.
                        reportUploadResult(uploadInfo.opType, uploadInfo.tempId, uploadInfo)
                    } else {
                        app.logEvent(uploadInfo.eventId, "S_${uploadInfo.opType}") // 完成任务
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                reportUploadResult(uploadInfo.opType, uploadInfo.tempId, uploadInfo)
            } finally {
                // reportUploadResult has already removed the id on failure; removing it again here
                // does nothing.
                removePendingId(uploadInfo.tempId)
            }
        }
        // true only means the job was queued, not that publishing succeeded.
        return true
    }

    /**
     * 续传：本地压缩文件存在则重新上传，否则直接提交评论或发布帖子
     */
    fun resumeUpload(tempId: String, opType: Int = 2, handler: Handler? = null, toast: Boolean = false) {
        // Without network and with toast false, execution still goes on into the background job.
        if (!DeviceInfo.isNetworkAvailable(ctx) && toast) {
            Toast.makeText(ctx, R.string.common_network_fail, Toast.LENGTH_SHORT).show()
            return
        }
        // Unlike upload, the id is marked pending on the calling thread, before the job runs.
        addPendingId(tempId)
        BackgroundExecutor.runInBackground {
            try {
                LoginAuthen.instance.initConfig(ctx)
                val sessionId = AccountManager.getInstance().sessionId
                if (sessionId.isNullOrBlank()) {
                    this.reportUploadResult(opType, tempId)
                    return@runInBackground
                }
                val dao = AppDB.getInstance(ctx).materialDao
                val data = dao.queryMaterialsById(tempId) // 取出数据
                if (data.isEmpty()) {
                    // 没有数据，通知发布失败
                    this.reportUploadResult(opType, tempId)
                    return@runInBackground
                }
                // Only the first row returned for the id is used.
                val item = data[0]
                val zipFile = File(item.zipFile)
                val url = item.content
                // A null or non-numeric topic id becomes topic 0.
                val id = item.topicId?.toIntOrNull() ?: 0
                val topic = Category.Topic(id)
                val itemOpType = item.opType
                // The opType parameter decides this, not the stored one: opType 3 with postId 42
                // gives "42", any other opType gives null.
                val resIdOfComment = if (opType == 3 && item.postId != null) item.postId.toString() else null
                // A parent id of 0 or less becomes null, so it is treated as absent.
                val parentId = item.parentCommentId?.takeIf { it > 0 }?.toString()
                val userIdToAt = item.userIdToAt?.takeIf { it > 0 }?.toString()
                val hasVideo = item.covers?.contains(MediaUtil.getVideoTag()) ?: false
                val materialId = item.materialId
                val uploadInfo = UploadInfo(tempId = materialId, desc = url, opType = itemOpType, resIdOfComment = resIdOfComment,
                        parentCommentId = parentId, userIdToAt = userIdToAt, hasVideo = hasVideo, topic = topic,
                        runInDaemon = true)
                // 数据异常被删除时也按失败处理
                var result: Any? = false

                // An existing zip skips compression, checks, recording and zipping; UploadTask
                // gets the path under "file", and with null taskParams the steps read only
                // uploadInfo.
                if (zipFile.exists()) {
                    val uploader = UploadTask(ctx, uploadInfo, UploadPollTask(ctx, uploadInfo, null, null), null)
                    val params = Bundle()
                    params.putString("file", zipFile.absolutePath)
                    result = uploader.execute(params, handler)
                } else {
                    // With no zip but non-blank content, only the comment or post request is sent.
                    if (item.content != null && !item.content.isNullOrBlank()) {
                        // 走发布帖子或者评论
                        val uploader = CommentPublishStep(ctx, uploadInfo, UploadPollTask(ctx, uploadInfo, null, null), null)
                        result = uploader.execute(Bundle(), handler)
                    } else {
                        // 如果数据异常，删除本地数据
                        dao.deleteMaterial(item.materialId)
                    }
                }
                when (result) {
                    is Boolean -> if (!result) {
                        // No uploadInfo is passed, so no S_ event is logged for resumed uploads.
                        this.reportUploadResult(opType, tempId)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                this.reportUploadResult(opType, tempId)
            } finally {
                removePendingId(tempId)
            }
        }
    }

    /**
     * 检查文件对应素材的发布状态
     * @return MaterialStatus(status, resId, opType)，失败返回null
     */
    fun queryMaterialStatus(fileId: String): MaterialStatus? {
        // A blank id returns null without a request.
        if (fileId.isBlank()) {
            return null
        }
        try {
            // execute runs synchronously, so this method must be called off the main thread.
            val response = HttpManager.createBasicRequest(ctx)
                    .baseUrl("http://service.example/action.ashx/wallpaperaction/7065")
                    .addParam("FileId", fileId)
                    .buildCall()
                    .execute(String::class.java)

            if (null != response.json && !response.json!!.isBlank()) {
                val json = JSONObject(response.json)
                // A missing Status gives 2; missing ResId and OperationType give 0.
                val status = json.optInt("Status", 2)
                val resId = json.optLong("ResId")
                val opType = json.optInt("OperationType")
                Logger.debug("check material status of file($fileId): resId: $resId, opType: $opType, status: $status", tag = "pdw")
                return MaterialStatus(status, resId, opType)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.debug("check material status error")
        }
        // Reached for an empty body or any exception, including invalid JSON.
        return null
    }


    /**
     * 发送开始上传消息
     */
    private fun sendStartMessage(handler: Handler?) {
        if (handler != null) {
            // The what code and StepResult code are both -1, with progress 0.
            val message = handler.obtainMessage(-1)
            val content = ctx.getString(R.string.publish_start_upload)
            message.obj = StepResult(-1, 0, content, null)
            handler.sendMessage(message)
        }
    }

    private fun reportUploadResult(opType: Int, tempId: String, uploadInfo: UploadInfo? = null) {
        // Receivers read isPendingId to show the post as failed, so the id goes before the event.
        removePendingId(tempId)
        // opType 3 sends 100002 and every other opType sends 100005, both with the temp id as
        // payload.
        val what = if (opType == 3) 100002 else 100005
        RxBus.getInstance().send(RxBus.createMessage(what, tempId))
        if (uploadInfo != null)
            AppApplication.instance.logEvent(uploadInfo.eventId, "S_${uploadInfo.opType}") // 完成任务
    }

    /**
     * The list is read and written from background jobs and callers, so all access is
     * synchronized.
     */
    @Synchronized
    private fun addPendingId(id: String) {
        // Duplicates are never added, so a single remove always clears an id.
        if (!pendingIds.contains(id))
            pendingIds.add(id)
    }

    @Synchronized
    private fun removePendingId(id: String) {
        pendingIds.remove(id)
    }

    @Synchronized
    fun isPendingId(id: String): Boolean {
        return pendingIds.contains(id)
    }

    companion object {

        val videoMimeTypes: Array<String> = arrayOf("video/mp4","video/3gp","video/avi","video/rmvb","video/vob","video/flv","video/mkv","video/mov","video/mpg")

        /**
         * 判断视频文件存在且大小不超过70M
         */
        fun isWithinSizeLimit(path: String): Boolean {
            val video = File(path)
            // The limit is 70 * 1024 * 1024 = 73,400,320 bytes; a missing file gives false.
            val sizeCondition = video.exists() && video.length() <= 70 * 1024 * 1024
            return sizeCondition
        }

        @JvmStatic
        val instance: PublishService by lazy(LazyThreadSafetyMode.SYNCHRONIZED){ PublishService() }
    }
}

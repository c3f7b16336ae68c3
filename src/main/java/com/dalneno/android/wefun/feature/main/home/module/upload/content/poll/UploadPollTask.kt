/*
 * Finishes one upload in a step chain: it gets the server resource id either by polling
 * PublishService or from the bundle, then fetches the created comment or post, broadcasts it over
 * RxBus and deletes the local material row keyed by tempId. It blocks with Thread.sleep, at least
 * 10 s per poll, so it belongs on a worker thread. The next step always runs afterwards with the
 * same bundle and handler, and the returned Boolean tells whether the item was found and
 * broadcast.
 */
package com.dalneno.android.wefun.feature.main.home.module.upload.content.poll

import android.content.Context
import android.os.Bundle
import android.os.Handler
import com.dalneno.android.common.message.RxBus
import com.dalneno.android.common.util.Logger
import com.dalneno.android.wefun.db.AppDB
import com.dalneno.android.wefun.module.upload.UploadInfo
import com.dalneno.android.wefun.module.upload.file.PublishInfoProvider
import com.dalneno.android.wefun.module.upload.file.PublishService
import com.dalneno.android.wefun.module.upload.file.UploadStep
import com.dalneno.android.wefun.net.request.local.SocialPostApi

class UploadPollTask(private val ctx : Context,
                     private val uploadInfo: UploadInfo,
                     val next: UploadStep<Any>?,
                     private val notifier: PublishInfoProvider?) : UploadStep<Any>{

    override fun run(bundle: Bundle, handler: Handler?): Any {
        return pollStatus(bundle, handler)
    }

    /**
     * A non-blank file_id with an interval above 0 selects polling; otherwise res_id and
     * is_comment are read directly from the bundle.
     */
    fun pollStatus(args: Bundle, handler: Handler?) : Boolean {
        var resId = -1L
        var isComment = false
        val fileId = args.getString("file_id", "")
        val delay = args.getInt("interval", 0)

        if(fileId.isNotBlank() && delay > 0) {
            // poll the material status until a resource id is available or it fails
            var poll = 0
            // At most 10 queries, each followed by a sleep, and a null status simply retries after
            // the sleep.
            while(poll < 10) {
                poll++
                val matchInfo = PublishService.instance.queryMaterialStatus(fileId)
                if(matchInfo != null) {
                    // On failure the row is set to status 2 and message 100005 (opType 2) or
                    // 100002 is sent with the tempId; resId stays -1, so nothing is fetched below.
                    if(matchInfo.isFailed) AppDB.getInstance(ctx).materialDao.updateStatus(uploadInfo.tempId, 2)
                    if(matchInfo.isFailed) {
                        val failureType = if(uploadInfo.opType == 2) {
                            100005
                        } else {
                            100002
                        }
                        val failedMsg = RxBus.createMessage(failureType, uploadInfo.tempId)
                        RxBus.getInstance().send(failedMsg)
                        break
                    }

                    // A ready status with resId 0 or less keeps polling.
                    if(matchInfo.isReady) {
                        resId = matchInfo.resId
                        isComment = (matchInfo.opType == 3)
                        if(resId > 0) {
                            break
                        }
                    }
                }

                // The wait is at least 10 s: interval 3 gives max(3000, 10000) = 10000 ms,
                // interval 15 gives 15000 ms.
                Thread.sleep(Math.max(delay * 1000L, 10000L))
            }
        } else {
            resId = args.getLong("res_id", 0)
            isComment = args.getBoolean("is_comment", false)
        }

        var finished = false

        if(resId > 0) {
            val api = SocialPostApi()
            try {
                Thread.sleep(2000)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            // isComment is true only when the status reported opType 3, or when the bundle says
            // so.
            if(isComment) {
                val comment = api.fetchComment(ctx, resId)
                comment?.let {
                    // A comment with id above 0 is tagged with the tempId, sent as message 100001,
                    // and its local row deleted.
                    if(it.id > 0) {
                        it.tempId = uploadInfo.tempId
                        RxBus.getInstance().send(RxBus.createMessage(100001, it))
                        AppDB.getInstance(ctx).materialDao.deleteMaterial(uploadInfo.tempId)
                        Logger.debug("delete id:" + uploadInfo.tempId, tag = "pdw")
                        finished = true
                    }
                }
            } else {
                // The post is found by matching resId in the user's posts; if it is absent,
                // finished stays false and the row is kept.
                val posts = api.getMyPosts(ctx)
                posts?.let { list ->
                    for (post in list) {
                        if(post.id == resId) {
                            post.tempId = uploadInfo.tempId
                            RxBus.getInstance().send(RxBus.createMessage(100004, post))
                            AppDB.getInstance(ctx).materialDao.deleteMaterial(uploadInfo.tempId)
                            Logger.debug("delete id:" + uploadInfo.tempId, tag = "pdw")
                            finished = true
                            break
                        }
                    }
                }
            }
        }

        // Runs whether or not this step succeeded, and its return value is discarded.
        next?.run(args, handler)
        return finished
    }
}

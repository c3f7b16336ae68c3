/*
 * Defines one step of the publish chain. run receives a Bundle shared along the chain and an
 * optional Handler, and returns the step's result. Steps report progress by posting Message
 * objects whose obj is a StepResult. StepHelper holds the shared code for the done message and for
 * plain messages, and sends nothing when the handler is null.
 */
package com.dalneno.android.wefun.module.upload.file

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.upload.StepResult
import java.io.FileNotFoundException

/**
 * 发布步骤
 */
interface UploadStep<R> {

    /**
     * 发布过程
     */
    @Throws(FileNotFoundException::class)
    fun run(args: Bundle, mHandler: Handler?): R

    /**
     * execute only delegates to run, so overriding run changes both.
     */
    fun execute(args: Bundle, handler: Handler?): R = run(args, handler)

    fun getNextUploader(): UploadStep<Any>? = null

    fun getTaskParams(): PublishInfoProvider? = null

    /**
     * callback reads getNextUploader, which is null unless a step overrides it.
     */
    val callback: UploadStep<Any>?
        get() = getNextUploader()

    fun sendMessage(handler: Handler?, what: Int, obj: Any?) = StepHelper.sendMessage(this, handler, what, obj)

    fun sendDone(ctx: Context, handler: Handler?) = StepHelper.sendDone(this, ctx, handler)

    /**
     * start sends only the done message and does not call run.
     */
    fun start(ctx: Context, handler: Handler?) = sendDone(ctx, handler)

    companion object

    object StepHelper {
        /**
         * @param step is subclass of UploadStep<R>
         * @param ctx is a context
         * @param handler handle send message
         */
        fun <R> sendDone(step: UploadStep<R>, ctx: Context, handler: Handler?) {
            // Sends code 100 with status 0 and the publish_done string.
            handler?.let {
                val message = Message.obtain().apply {
                    what = 100
                    var msg = ctx.getString(com.dalneno.android.wefun.R.string.publish_done)
                    obj = StepResult(100, 0, msg, null)
                }
                it.sendMessage(message)
            }
        }

        /**
         * @param step is subclass of UploadStep<R>
         * @param handler handle send message
         */
        fun <R> sendMessage(step: UploadStep<R>, handler: Handler?, what: Int, obj: Any?) {
            handler?.let {
                val message = Message.obtain().apply {
                    this.what = what
                    this.obj = obj
                }
                it.sendMessage(message)
            }
        }
    }


}

package com.dalneno.android.wefun.crash

import android.content.Context
import com.dalneno.android.common.util.DeviceInfo
import com.dalneno.android.wefun.AppApplication
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.http.HttpManager
import java.io.PrintWriter
import java.io.StringWriter

object CrashReporter : Thread.UncaughtExceptionHandler {
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * Keeps the earlier default handler so crashes still reach it after being reported. A second
     * install keeps it too, rather than handing on to itself.
     */
    fun install() {
        if (Thread.getDefaultUncaughtExceptionHandler() === this) {
            return
        }
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    /**
     * Called when a thread throws an uncaught exception; reports it and hands it on to the previous handler.
     */
    override fun uncaughtException(thread: Thread?, ex: Throwable?) {
        reportThrowable(ex)
        if (previousHandler != null) {
            previousHandler?.uncaughtException(thread, ex)
        }
    }

    private fun reportThrowable(error: Throwable?): Boolean {
        if (error == null) {
            return false
        }
        // Posting runs on a separate thread. This call waits up to three seconds for it, so the
        // previous handler usually runs after the report has been sent.
        val reportThread = Thread(ReportTask(error))
        reportThread.start()
        reportThread.join(3000)
        return true
    }

    private class ReportTask internal constructor(private val throwable: Throwable) : Runnable {

        override fun run() {
            // Any failure while building or sending the report is printed and swallowed, so the
            // task itself never throws.
            try {
                var userInfo = formatStackTrace(throwable)
                userInfo += "\n\n\n" + DeviceInfo.getDeviceSummary(AppApplication.instance
                        .applicationContext)
                if (LoginAuthen.instance.isLoggedIn) {
                    userInfo += "nickName=" + LoginAuthen.instance.currentUser.nickName
                } else {
                    userInfo += "nickName=not login"
                }
                postErrorReport(AppApplication.instance
                    .applicationContext, DeviceInfo.getVersionName(AppApplication.instance.applicationContext),
                    userInfo)
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * printStackTrace already prints the "Caused by" chain. The loop then prints each cause again
     * as a separate trace.
     */
    private fun formatStackTrace(throwable: Throwable): String {
        val writer = StringWriter()
        val printWriter = PrintWriter(writer)
        throwable.printStackTrace(printWriter)
        var cause = throwable.cause
        while (cause != null) {
            cause.printStackTrace(printWriter)
            cause = cause.cause
        }
        printWriter.close()
        return writer.toString()
    }

    private fun postErrorReport(context: Context, version: String, userInfo: String) {
        val request = HttpManager.createBasicRequest(
            context).baseUrl("http://reports.example/action.ashx/commonaction/4")

        request.addIntParam("errortype", 0)
        request.addParam("errorsource", "")
        // The version and the report body are separated by three newlines.
        request.addParam("errorinfo", "$version\n\n\n$userInfo")
        request.addParam("Interfacecode", "4")

        val call = request.buildCall()

        // Blocks the executor thread until the response arrives. The parsed body is discarded.
        call.execute(Any::class.java)
    }
}

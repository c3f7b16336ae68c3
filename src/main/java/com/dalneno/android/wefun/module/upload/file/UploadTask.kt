/*
 * Uploads a local zip file to the server in segments, and can resume after a failed segment.
 * upload() checks the file, takes its MD5 and then gets a segment plan: either a saved record for
 * that MD5 or a fresh one from fetchSegmentInfo(). It then sends each remaining segment through a
 * three-hop chain. postSection() asks the server for a target request, sendToTarget() runs that
 * request with its own OkHttp client, and the outcome is reported back to the server. On success
 * it clears the saved state, deletes the file and puts file_id and interval into the Bundle for
 * the next step.
 */
package com.dalneno.android.wefun.module.upload.file

import android.content.Context
import android.os.Bundle
import android.os.Handler
import com.dalneno.android.common.util.Base64Encoder
import com.dalneno.android.common.util.DeviceInfo
import com.dalneno.android.common.util.Logger
import com.dalneno.android.common.util.MediaFiles
import com.dalneno.android.wefun.AppApplication
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.db.AppDB
import com.dalneno.android.wefun.module.upload.UploadTarget
import com.dalneno.android.wefun.module.upload.StepResult
import com.dalneno.android.wefun.module.upload.UploadInfo
import com.dalneno.android.wefun.module.upload.UploadTaskInfo
import com.dalneno.executor.SignUtil
import com.dalneno.http.HttpManager
import com.dalneno.http.core.HttpResponse
import com.dalneno.http.core.intercept.LoggingInterceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.ByteString
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext

/**
 * A step in an UploadStep chain. It does its own work in upload() and, on success, passes the same
 * Bundle to callback.
 */
class UploadTask(private val context: Context, private val uploadInfo: UploadInfo, override val callback: UploadStep<Any>?, val listener: PublishInfoProvider?) : UploadStep<Any> {
    /**
     * Mixed into every section's Sign digest in postSection().
     */
    private val appKey = "YOUR_APP_KEY"
    /**
     * Fallback content type for target requests whose headers give no Content-Type.
     */
    private val mediaType = MediaType.parse("text/plain; charset=UTF-8")!!

    /**
     * Picked only by uploadInfo.hasVideo. It is sent as a string when fetching segment info and as
     * an Int with each section.
     */
    private val resType: String
        get() {
            return if (uploadInfo.hasVideo) "75005" else "75004"
        }

    override fun run(args: Bundle, handler: Handler?): Any {
        return upload(args, handler)
    }

    /**
     * Reads the file path from args["file"]. Returns false after posting a 106 error at any
     * failure, and returns the callback chain's result on success.
     */
    fun upload(args: Bundle, handler: Handler?): Boolean {
        if (!isFileValid(args.getString("file"))) {
            postError(handler, -1, context.getString(R.string.publish_file_error), null)
            return false
        }

        val curr = System.currentTimeMillis()
        val file: File = File(args.getString("file"))
        // Records the zip path against tempId before any network work, so the material row points
        // at the file even if the upload fails.
        AppDB.getInstance(context).materialDao.updateZipFile(uploadInfo.tempId, file.absolutePath)
        val md5 = MediaFiles.instance.computeMd5(file)

        Logger.debug("md5 of file:" + file.absolutePath + " is " + md5 + ", length is " + (file.length() / 1024) + "K(" + file.length() + "),", null, "pdw")

        // A saved plan for the same MD5 takes priority over a server request. Only the first
        // matching record is used.
        val list = AppDB.getInstance(context).materialDao.queryUploads(md5)
        // The elvis only catches a null from fetchSegmentInfo(), which returns null on an HTTP
        // failure or an exception.
        val info: UploadTaskInfo = if (list.isNotEmpty()) {
            list[0]
        } else {
            fetchSegmentInfo(md5, file)
        } ?: run {
            postError(handler, -1, context.getString(R.string.publish_segment_info_failed), null)
            return false
        }

        AppDB.getInstance(context).materialDao.updateFileId(uploadInfo.tempId, info.fileId)

        // Zero-based index of the next segment. For a saved record with state 4 and totalSeg 10,
        // segments 4 to 9 are sent (SecNo 5 to 10).
        var position = info.state

        // The SHA-256 is computed once per file and then sent with every section.
        val sign = MediaFiles.instance.computeSha256(file)
        val raf = RandomAccessFile(file, "r")
        while (position < info.totalSeg) {

            // A fresh record per segment, carrying the current position plus both digests. This
            // lets the failure path persist exactly where to resume.
            val taskInfo = UploadTaskInfo(info.segSize, info.totalSeg, info.queryInterval, info.fileId, info.extraInfo, state = position, md5 = md5, sha256Digest = sign)
            val response = uploadSection(taskInfo, raf, resType.toInt())
            if (response != null && response.isSuccess) {
                position++
            } else {
                // Saves state = position and the file's md5, so a later queryUploads(md5) can
                // return it and the loop restarts at this segment.
                AppDB.getInstance(context).materialDao.insertUpload(taskInfo)
                postError(handler, -1, context.getString(R.string.publish_upload_session_fail), null)

                AppApplication.instance.logEvent(uploadInfo.eventId, "F_106_" + uploadInfo.opType)
                return false
            }
        }

        Logger.debug("finish uploading:" + (System.currentTimeMillis() - curr), null, "pdw")
        // Status 0 marks success for code 106, where postError() uses -1.
        sendMessage(handler, 106, StepResult(106, 0, context.getString(R.string.publish_material_success), null))

        val filePath = file.absolutePath
        // The zip is deleted only after every segment succeeded; on failure it stays for a resume.
        MediaFiles.instance.deleteFile(filePath)
        AppDB.getInstance(context).materialDao.clearUploads(md5)
        AppDB.getInstance(context).materialDao.updateStatus(uploadInfo.tempId, 3)

        start(context, handler)

        args.putString("file_id", info.fileId)
        // Floor of 10. A queryInterval of 3 becomes 10, while 15 stays 15.
        args.putInt("interval", Math.max(info.queryInterval, 10))

        if (callback != null) {
            // Any result other than Boolean false, including a non-Boolean value, counts as
            // success.
            return callback.run(args, handler) != false
        }

        return true
    }

    /**
     * Sends the file's metadata and the publish fields to get the segment plan. Returns null if
     * the call is unsuccessful or throws.
     */
    private fun fetchSegmentInfo(md5: String, file: File): UploadTaskInfo? {
        try {
            val helper = HttpManager.createBasicRequest(context)
                    .baseUrl("http://upload-api.example/action.ashx/wallpaperaction/7064")
                    .addParam("FileMd5", md5)
                    .addParam("Name", "wuqu")
                    .addLongParam("TotalBytes", file.length())
                    .addParam("NetType", if (DeviceInfo.isWifiConnected(context)) "1" else "2")
                    .addParam("ResType", resType)
                    .addParam("Format", "zip")
                    .addParam("IsOpen", "1")
                    .addParam("IsDirectUpload", "1")
                    .addParam("AuditMode", "2")
                    .addIntParam("OperationType", uploadInfo.opType)
            // Values from listener win over uploadInfo, for both the topic and the description. A
            // topic is sent only if its id is positive, and each optional field below only when
            // non-null.
            val topic = listener?.getTopic() ?: uploadInfo.topic
            if (topic != null && topic.id > 0) {
                helper.addParam("TopicId", topic.id.toString())
            }

            (listener?.getText() ?: uploadInfo.desc)?.let { helper.addParam("Desc", it) }
            uploadInfo.tagIds?.let { helper.addParam("TagIds", it) }
            uploadInfo.resIdOfComment?.let { helper.addParam("CommentToResId", it) }
            uploadInfo.userIdToAt?.let { helper.addParam("RemindUids", it) }
            uploadInfo.parentCommentId?.let { helper.addParam("ParentCommentId", it) }

            val response = helper.buildCall().execute(UploadTaskInfo::class.java)
            // Only response.data is passed on; error details from the server are dropped here.
            return if (response.isSuccess) response.data else null
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Every error goes out as a 106 StepResult, the same code used for success, with the status
     * telling them apart.
     */
    private fun postError(handler: Handler?, status: Int, msg: String, data: Any?) {
        sendMessage(handler, 106, StepResult(106, status, msg, data))
    }

    /**
     * Reads one segment from raf and posts it. Returns null if reading or posting throws, which
     * upload() treats as a failure.
     */
    private fun uploadSection(info: UploadTaskInfo, raf: RandomAccessFile, resType: Int): HttpResponse<String>? {
        var baos: ByteArrayOutputStream? = null
        var response: HttpResponse<String>? = null
        try {
            val len = raf.length()
            baos = ByteArrayOutputStream()
            var segSize = info.segSize
            //分段信息中的最后一段的大小
            if (info.state == info.totalSeg - 1) {
                // Only the last segment takes the remainder. With len 2,500,000, segSize 1,000,000
                // and totalSeg 3, segment 2 is 2,500,000 − 2 × 1,000,000 = 500,000 bytes.
                segSize = (len - ((info.totalSeg - 1) * segSize)).toInt()
            }
            Logger.info("prepareToUploadSection: 当前段=" + info.state + ", 段大小=" + segSize + ", 默认大小="
                    + info.segSize, null, "pdw")
            // The offset always uses the default segment size, because only the last segment
            // differs in length.
            raf.seek((info.segSize * info.state).toLong())

            /** 每次缓冲10K  */
            val buf = ByteArray(10240)
            val size = segSize
            // Ceiling division. For size 25,000 it gives (10,240 + 24,999) / 10,240 = 3 reads, and
            // the last one is 25,000 − 2 × 10,240 = 4,560 bytes.
            val arraySize = (buf.size + size - 1) / buf.size
            for (i in 0 until arraySize) {
                var realLength = buf.size
                if (i == arraySize - 1) {
                    realLength = size - (arraySize - 1) * buf.size
                }
                raf.read(buf, 0, realLength)
                baos.write(buf, 0, realLength)
            }

            val bytes = baos.toByteArray()
            baos.reset()

            // SecNo is one-based, so state 0 is sent as section 1.
            response = postSection(info.state + 1, resType, info.md5, info.sha256Digest, bytes, 2, info.extraInfo)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                baos?.reset()
                baos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

        return response
    }

    /**
     * Builds the signed section descriptor, gets a target request for it and sends it, then
     * reports the result. That report's response decides whether the segment succeeded.
     */
    private fun postSection(secNo: Int, resType: Int, fileMd5: String, sha256: String, bytes: ByteArray,
                            auditMode: Int, extraUploadInfo: String?): HttpResponse<String>? {
        val jsonObject = JSONObject()
        try {
            val secMd5 = SignUtil.digest(bytes)
            jsonObject.put("SecNo", secNo)
            jsonObject.put("ResType", resType)
            jsonObject.put("SecMd5", secMd5)
            jsonObject.put("SecLength", bytes.size)
            // The Sign is a digest of resType, secNo, appKey and secMd5 joined as strings in that
            // order, for example "75004" + "1" + key + md5.
            jsonObject.put("Sign", SignUtil.digest(resType.toString() + secNo.toString() + appKey + secMd5))
            jsonObject.put("FileMd5", fileMd5)
            jsonObject.put("Sha256", sha256)

            // AuditMode is included only for the values 1, 2 or 3; upload always passes 2.
            if (auditMode == 2 || auditMode == 1 || auditMode == 3) {
                jsonObject.put("AuditMode", auditMode)
            }

            if (extraUploadInfo != null) {
                jsonObject.put("ExtraUploadInfo", extraUploadInfo)
            }

            var urlResponse: UploadTarget? = null

            // at most three attempts to send the section to the upload target
            var count = 0
            while (urlResponse == null || urlResponse.mode != 0) {
                Logger.debug("try to uploadToServer, No.$count", null, "pdw")
                urlResponse = requestUploadTarget(jsonObject, bytes)
                if (++count > 2) break
            }

            // If all attempts end with a non-zero mode, no report is sent and null is returned.
            if (urlResponse != null && urlResponse.mode == 0) {
                val helper = HttpManager.createBasicRequest(context)
                        .baseUrl("http://upload-api.example/action.ashx/commonaction/15")
                        .addIntParam("UrlType", urlResponse.retries)
                        .addParam("Url", urlResponse.url)
                        .addParam("RespData", urlResponse.data)
                        .addParam("ExtraData", urlResponse.extraData)
                        .addIntParam("HttpCode", urlResponse.flag)

                // sendToTarget() always creates headers, so the !! here cannot fail. The map holds
                // the target's request headers overlaid by its response headers.
                val ob = JSONObject()
                for (key in urlResponse.headers!!.keys) {
                    ob.put(key, urlResponse.headers!![key])
                }
                helper.addObjectParam("RespHeaders", ob)

                return helper.buildCall().execute(String::class.java)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * UrlType 3 asks for a request description (url, method, headers, data) for this section. That
     * request is then run with the raw bytes.
     */
    private fun requestUploadTarget(json: JSONObject, bytes: ByteArray): UploadTarget? {
        val response = HttpManager.createBasicRequest(context)
                .baseUrl("http://upload-api.example/action.ashx/commonaction/14")
                .addIntParam("UrlType", 3)
                .addObjectParam("UrlParam", json)
                .buildCall()
                .execute(UploadTarget::class.java)

        return sendToTarget(response.data, bytes)
    }

    /**
     * Runs the described request and returns a new UploadTarget holding the HTTP code, the merged
     * headers, the Base64 body and a mode: 0 for success, 1 for a non-2xx status and 2 for an
     * exception. The input object is not changed.
     */
    private fun sendToTarget(internalUrl: UploadTarget?, bytes: Any?): UploadTarget? {
        if (internalUrl == null) {
            return null
        }

        val urlResponse = UploadTarget()
        urlResponse.url = internalUrl.url
        urlResponse.retries = internalUrl.retries
        urlResponse.extraData = internalUrl.extraData

        if (urlResponse.headers == null) {
            urlResponse.headers = HashMap()
        }

        internalUrl.headers?.let {
            for (key in it.keys) {
                urlResponse.headers!![key] = it[key]!!
            }
        }

        try {
            val requestBuilder = Request.Builder()
            val method = internalUrl.method!!.toUpperCase()

            var requestBody: RequestBody? = null
            // The target's own Content-Type decides the body's media type, so the bytes go out as
            // the target expects.
            val contentType = internalUrl.headers!!["Content-Type"]
            val mediaType = if (contentType != null) MediaType.parse(contentType.toString())!! else this.mediaType

            if (bytes != null) {
                if (bytes is ByteArray)
                    requestBody = mediaType.let {
                        RequestBody.create(it, bytes)
                    }
                else if (bytes is String) {
                    requestBody = mediaType.let {
                        RequestBody.create(it, bytes)
                    }
                } else if (bytes is ByteString) {
                    requestBody = mediaType.let {
                        RequestBody.create(it, bytes)
                    }
                }
            }

            // With no bytes, GET and HEAD are sent without a body, and other methods send
            // internalUrl.data instead.
            requestBuilder.method(method, requestBody ?: if (method == "GET" || method == "HEAD") null else mediaType.let {
                RequestBody.create(it, internalUrl.data)
            })

            requestBuilder.url(internalUrl.url!!)

            internalUrl.headers?.let {
                for (key in it.keys) {
                    requestBuilder.addHeader(key, it[key].toString())
                }
            }

            // A new client is built for each attempt. The check is a substring test on the URL.
            val client = createHttpClient(internalUrl.url!!.contains("https:"))
            val response = client.newCall(requestBuilder.build()).execute()
            urlResponse.flag = response.code()
            copyResponseHeaders(response, urlResponse)

            // The body is Base64-encoded so that binary responses fit in the RespData text
            // parameter.
            val data = Base64Encoder.encode(response.body()!!.bytes())
            urlResponse.data = data

            val status = if (!response.isSuccessful) 1 else 0
            urlResponse.mode = status
        } catch (e: Exception) {
            Logger.debug("从解析网站解析失败" + e.message, null, "pdw")

            // Mode 2 is not 0, so postSection() retries while attempts remain.
            urlResponse.mode = 2

            e.printStackTrace()
        }

        return urlResponse
    }

    /**
     * Copies header names and values by index. When a name repeats, only its last value is kept,
     * and it overwrites a request header of the same name.
     */
    private fun copyResponseHeaders(response: Response, urlResponse: UploadTarget) {
        val headers = response.headers()

        if (headers != null) {
            val numOfHeaders = headers.size()
            for (i in 0 until numOfHeaders) {
                val key = headers.name(i)
                val value = headers.value(i)

                urlResponse.headers!![key] = value
            }
        }
    }

    /**
     * Short connect timeout with longer read and write timeouts, and connection-failure retry
     * turned on.
     */
    private fun createHttpClient(isHttps: Boolean): okhttp3.OkHttpClient {
        val builder = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(LoggingInterceptor())

        // Plain HTTP targets get the default socket factory.
        if (isHttps) {
            val sc = SSLContext.getInstance("TLS")
            // default trust managers: server certificates are verified against the system store
            sc.init(null, null, SecureRandom())
            builder.sslSocketFactory(sc.socketFactory)
        }

        return builder.build()
    }

    /**
     * False for a null path, a missing path or a directory.
     */
    private fun isFileValid(path: String?): Boolean {
        return path != null && File(path).isFile
    }
}

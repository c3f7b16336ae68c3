/*
 * Runs one MediaStore query when subscribed and emits its rows as a single HttpResponse of
 * MediaItem values, then completes. Once the query returns, the list starts with a placeholder
 * item, and rows whose file is missing on disk are dropped. Failures are reported through
 * resultMessage instead of onError.
 */
package com.dalneno.android.wefun.net.request.local

import android.content.Context
import android.database.Cursor
import android.net.Uri
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import com.dalneno.android.common.util.FileUtils
import com.dalneno.android.common.util.Logger
import com.dalneno.android.wefun.module.upload.MediaItem
import com.dalneno.android.wefun.util2.SizedArrayList
import com.dalneno.http.core.HttpResponse

class VideoQueryOnSubscribe(private val context:Context,
                            private val queryUri:Uri,
                            private val projection:Array<String>,
                            private val selection:String,
                            private val selectionArgs:Array<String>,
                            private val sortOrder:String): ObservableOnSubscribe<HttpResponse<SizedArrayList<MediaItem>>> {

    override fun subscribe(emitter: ObservableEmitter<HttpResponse<SizedArrayList<MediaItem>>>) {
        val result = HttpResponse<SizedArrayList<MediaItem>>()

        var cursor: Cursor? = null

        val list = SizedArrayList<MediaItem>()

        // The list is attached before the query runs, so the response carries it even when an
        // exception cuts the loop short.
        result.data = list

        try {
            cursor = context.contentResolver.query(queryUri,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder)

            // the first entry of the list is an empty placeholder item
            val placeHolder = MediaItem()
            list.add(placeHolder)
            // Indices follow the projection built in VideoLoader: 0 id, 1 path, 2 width, 3 height,
            // 4 size, 5 duration, 7 mime type; index 6, the modified date, is not read.
            while (cursor.moveToNext()) {
                val path = cursor.getString(1)
                // Skipped rows still count toward the SQL limit, so a page can hold fewer than
                // PageSize items besides the placeholder.
                if (!FileUtils.fileExists(path)) {
                    Logger.debug("video file($path) has been gone", tag = "pdw")
                    continue
                }

                val _id = cursor.getInt(0)

                val width = cursor.getInt(2)
                val height = cursor.getInt(3)

                val size = cursor.getLong(4)

                val duration = cursor.getInt(5)
                val mineType = cursor.getString(7)

                val item = MediaItem(_id, path = path, duration = duration, size = size, width = width,
                        mimeType = mineType, height = height, isVideo = true)

                list.add(item)

                Logger.debug(item.toString(), tag = "pdw")
            }
            result.resultCode = 0
            result.resultMessage = "success"
        } catch (e: Exception) {
            result.resultMessage = "query video error."
            e.printStackTrace()
            Logger.debug(e.message)
        } finally {
            // Runs on both paths before anything is emitted.
            cursor?.close()
        }

        emitter.onNext(result)

        emitter.onComplete()

    }
}

/*
 * Pages through device images in MediaStore, newest modification first, and returns them in the
 * HttpResponse shape that the network requests use. Paging and an optional album filter come from
 * the extras. The query runs only when the Observable is subscribed, and the result is emitted
 * exactly once, with a message telling success from failure.
 */
package com.dalneno.android.wefun.net.request.local

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.provider.MediaStore
import io.reactivex.Observable
import com.dalneno.android.common.util.FileUtils
import com.dalneno.android.common.util.Logger
import com.dalneno.android.wefun.module.upload.MediaItem
import com.dalneno.android.wefun.net.request.Requester
import com.dalneno.android.wefun.util2.SizedArrayList
import com.dalneno.http.core.HttpResponse

class LocalImageRequest : Requester<SizedArrayList<MediaItem>> {

    override fun create(ctx: Context, extras: Bundle?): Observable<HttpResponse<SizedArrayList<MediaItem>>> {

        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        // Extras must be non-null and hold Int PageIndex and PageSize; otherwise this throws at
        // create time, before any Observable exists.
        val pageIndex = extras!!.get("PageIndex") as Int
        val pageSize = extras.get("PageSize") as Int
        // Paging rides on the sort clause: pageIndex 2 with pageSize 20 gives "date_modified desc
        // limit 20 offset 40".
        val order = "date_modified desc limit " + pageSize + " offset " + pageIndex * pageSize

        var selectionStr: String? = null
        var selectionArgs: Array<String>? = null
        if (extras.containsKey("bucket_id")) {
            selectionStr = "bucket_id=?"
            // toString lets the bucket id arrive as any value type.
            selectionArgs = arrayOf(extras.get("bucket_id").toString())
        }
        // Columns are read by position below, so the order here fixes the indexes 0 to 8.
        val projection = arrayOf(
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.MINI_THUMB_MAGIC,
                MediaStore.Images.Media.DATA)

        return Observable.create({ em ->
            val response = HttpResponse<SizedArrayList<MediaItem>>()
            response.data = SizedArrayList<MediaItem>()

            var cursor: Cursor? = null
            try {
                cursor = ctx.contentResolver.query(uri, projection, selectionStr, selectionArgs,
                        order)
                val results = response.data as SizedArrayList<MediaItem>
                // Default item at the head of the list
                results.add(MediaItem())
                // Because of that head entry, the list size is one more than the number of images
                // kept.
                while (cursor.moveToNext()) {
                    val coverPath = cursor.getString(8)
                    // Rows whose file is missing or whose path ends in .downloading are dropped,
                    // so a page may hold fewer than pageSize images.
                    if (FileUtils.fileExists(coverPath) && !(coverPath != null && coverPath.endsWith(".downloading"))) {
                        val mediaId = cursor.getInt(0)
                        val albumName = cursor.getString(1)
                        val width = cursor.getInt(2)
                        val height = cursor.getInt(3)
                        val albumId = cursor.getString(4)
                        val size = cursor.getLong(5)
                        val mimeType = cursor.getString(6)
                        val miniThumbMagic = cursor.getInt(7)
                        val item = MediaItem(mediaId, albumName, coverPath, albumId, 0, size, width,
                                miniThumbMagic, "", mimeType, height)
                        item.coverPath = item.path
                        Logger.debug(item.toString(), tag = "pdw")
                        results.add(item)
                    }
                }
                response.resultCode = 0
                response.resultMessage = "success"
            } catch (e: Exception) {
                response.resultMessage = "query album error."
                e.printStackTrace()
                Logger.debug(e.message)
            } finally {
                cursor?.close()
            }

            em.onNext(response)
            em.onComplete()
        })
    }
}

/*
 * Builds a paged MediaStore query for videos on external storage, newest first and optionally
 * limited to one bucket, and wraps it in an Observable that VideoQueryOnSubscribe runs on each
 * subscription. The bundle must carry PageIndex and PageSize as Int values, while bucket_id is
 * optional.
 */
package com.dalneno.android.wefun.net.request.local

import android.content.Context
import android.os.Bundle
import android.provider.MediaStore
import io.reactivex.Observable
import com.dalneno.android.wefun.module.upload.MediaItem
import com.dalneno.android.wefun.module.upload.file.PublishService
import com.dalneno.android.wefun.net.request.Requester
import com.dalneno.android.wefun.util2.SizedArrayList
import com.dalneno.http.core.HttpResponse

class VideoLoader : Requester<SizedArrayList<MediaItem>> {

    override fun create(ctx: Context, bundle: Bundle?): Observable<HttpResponse<SizedArrayList<MediaItem>>> {
        val queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

        val pageIndex = bundle!!["PageIndex"] as Int
        val pageSize = bundle["PageSize"] as Int
        // Nine placeholders, one for each value expected in PublishService.videoMimeTypes; the
        // counts must match for the arguments to bind.
        var selection = "mime_type in (?,?,?,?,?,?,?,?,?)"

        val selectionArgs = PublishService.videoMimeTypes

        // Paging rides on the sort clause: pageIndex 2 with pageSize 20 gives date_modified desc
        // limit 20 offset 40.
        val sortOrder = "${MediaStore.Video.Media.DATE_MODIFIED} desc limit $pageSize offset ${pageIndex * pageSize}"

        if (bundle.containsKey("bucket_id")) {
            val bucketId = bundle.getInt("bucket_id")
            // With bucket_id 7 the selection ends in and bucket_id=7.
            selection += " and " + "bucket_id=$bucketId"
        }

        // VideoQueryOnSubscribe reads these columns by index, so change the order in both places
        // together.
        val projection = arrayOf(
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT,
                MediaStore.MediaColumns.SIZE,
                MediaStore.Video.Media.DURATION,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.MIME_TYPE
        )

        return Observable.create(VideoQueryOnSubscribe(ctx, queryUri, projection, selection, selectionArgs, sortOrder))
    }

    companion object {
        private val cache: HashMap<String, String> = HashMap()
    }

}

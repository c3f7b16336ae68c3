package com.dalneno.android.wefun.net

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import com.dalneno.android.wefun.net.request.local.LocalImageRequest
import com.dalneno.android.wefun.net.request.local.VideoLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The album and video pickers' pages read from the device's MediaStore (a fake "media" provider here). */
@RunWith(RobolectricTestRunner::class)
class LocalMediaPagingTest {

    /** The device's media store: image and video rows in SQLite, queried as MediaStore is (sort order carries the page). */
    class FakeMediaStore : ContentProvider() {
        val db: SQLiteDatabase = SQLiteDatabase.create(null).apply {
            execSQL("create table images (_id integer primary key, bucket_display_name text, width integer, height integer, " +
                    "bucket_id text, _size integer, mime_type text, mini_thumb_magic integer, _data text, date_modified integer)")
            execSQL("create table video (_id integer primary key, _data text, width integer, height integer, _size integer, " +
                    "duration integer, date_modified integer, mime_type text, bucket_id integer)")
        }

        private fun table(uri: Uri) = if (uri.pathSegments.contains("video")) "video" else "images"

        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
                db.query(table(uri), projection, selection, args, null, null, sortOrder)
        override fun insert(uri: Uri, values: ContentValues?): Uri? = Uri.withAppendedPath(uri, db.insert(table(uri), null, values).toString())
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private val ctx get() = RuntimeEnvironment.getApplication()

    private fun file(name: String) = File(ctx.cacheDir, name).apply { writeText(name) }.absolutePath

    private fun page(index: Int, size: Int, bucket: Int) = Bundle().apply {
        putInt("PageIndex", index)
        putInt("PageSize", size)
        putInt("bucket_id", bucket)
    }

    @Test
    fun imagesAndVideosComeInPagesNewestFirst() {
        val store = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        val images = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        fun image(path: String, time: Int, bucket: String) = store.insert(images, ContentValues().apply {
            put("_data", path); put("date_modified", time); put("bucket_id", bucket); put("bucket_display_name", "相册$bucket")
            put("mime_type", "image/jpeg"); put("width", 640); put("height", 480); put("_size", 1000)
        })
        image(file("c.jpg"), 100, "1")
        image(file("b.jpg"), 200, "1")
        image(File(ctx.cacheDir, "gone.jpg").absolutePath, 250, "1")
        image(file("a.jpg"), 300, "1")
        image(file("other.jpg"), 400, "2")

        val first = LocalImageRequest().create(ctx, page(0, 2, 1)).blockingFirst()
        assertTrue(first.isSuccess)
        assertEquals(-1, first.data!![0].mediaId)
        assertEquals(listOf("a.jpg"), first.data!!.drop(1).map { File(it.path).name })
        val second = LocalImageRequest().create(ctx, page(1, 2, 1)).blockingFirst()
        assertEquals(listOf("b.jpg", "c.jpg"), second.data!!.drop(1).map { File(it.path).name })

        val videos = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        fun video(path: String, time: Int, mime: String) = store.insert(videos, ContentValues().apply {
            put("_data", path); put("date_modified", time); put("bucket_id", 7); put("mime_type", mime)
            put("width", 320); put("height", 240); put("_size", 2000); put("duration", time * 10)
        })
        video(file("old.mp4"), 10, "video/mp4")
        video(file("clip.gif"), 20, "image/gif")
        video(file("new.mp4"), 30, "video/mp4")
        val clips = VideoLoader().create(ctx, page(0, 10, 7)).blockingFirst()
        assertTrue(clips.isSuccess)
        assertEquals(listOf("new.mp4", "old.mp4"), clips.data!!.drop(1).map { File(it.path).name })
        assertEquals(300, clips.data!![1].duration)
        assertTrue(clips.data!![1].isVideo)
    }
}

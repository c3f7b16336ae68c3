package com.dalneno.android.wefun.module.upload

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.common.util.MediaFiles
import com.dalneno.android.wefun.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

/** The pickers, reading what was put into the device's MediaStore. */
@RunWith(RobolectricTestRunner::class)
class PickerTest {

    /** The device's media store: rows put in by insert, read back by query in the asked columns. */
    class MediaStoreProvider : ContentProvider() {
        private val rows = LinkedHashMap<Uri, MutableList<ContentValues>>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val list = rows.getOrPut(uri) { ArrayList() }
            val row = ContentValues(values).apply { put(MediaStore.MediaColumns._ID, list.size + 1) }
            list.add(row)
            return Uri.withAppendedPath(uri, list.size.toString())
        }
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
            val cursor = MatrixCursor(projection)
            rows[uri].orEmpty().forEach { row -> cursor.addRow(projection!!.map { row.get(it) }) }
            return cursor
        }
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        MaterialRepository.instance.clearAll()
    }

    private fun putImage(name: String, bucket: String) {
        val file = File(MediaFiles.instance.mediaDir, name)
        FileOutputStream(file).use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DATA, file.absolutePath)
            put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket)
            put(MediaStore.Images.Media.BUCKET_ID, bucket.hashCode().toString())
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.WIDTH, 4)
            put(MediaStore.Images.Media.HEIGHT, 4)
            put(MediaStore.Images.Media.SIZE, file.length())
        })
    }

    private fun <T> await(what: () -> T?): T {
        repeat(400) {
            ShadowLooper.idleMainLooper()
            what()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    private fun laidOut(list: RecyclerView): RecyclerView {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 4000)
        return list
    }

    @Test
    fun albumListsDeviceImagesAndStopsAtNine() {
        (1..10).forEach { putImage("p$it.png", if (it <= 3) "相机" else "截图") }
        val editor = Robolectric.buildActivity(UploadActivity::class.java).setup().get()
        editor.findViewById<View>(R.id.iv_img).performClick()
        val started = shadowOf(editor).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(MaterialPickActivity::class.java, started.intent).setup().visible().get()

        val list = laidOut(await { picker.findViewById<RecyclerView>(R.id.rv_album_view)?.takeIf { (it.adapter?.itemCount ?: 0) == 11 } })
        (1..10).forEach { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.rl_mask_overlay).performClick() }
        assertEquals("最多只能选择9张图片", ShadowToast.getTextOfLatestToast())
        val next = picker.findViewById<TextView>(R.id.tv_custom_menu)
        assertEquals("完成(9)", next.text.toString())

        next.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals(9, shadowOf(picker).resultIntent.getParcelableArrayListExtra<MediaItem>("data")!!.size)
    }

    @Test
    fun folderMenuShowsOneFolderByItsName() {
        (1..4).forEach { putImage("f$it.png", if (it <= 3) "相机" else "截图") }
        val picker = Robolectric.buildActivity(MaterialPickActivity::class.java).setup().visible().get()
        val list = await { picker.findViewById<RecyclerView>(R.id.rv_album_view)?.takeIf { (it.adapter?.itemCount ?: 0) == 5 } }
        picker.findViewById<View>(R.id.toolbar).findViewWithTag<TextView>("toolbar_title").performClick()

        val buckets = picker.findViewById<android.view.ViewGroup>(R.id.ll_bucket_list)
        val camera = (0 until buckets.childCount).map { buckets.getChildAt(it) }
                .single { it.findViewById<TextView>(R.id.tv_bucket_name).text.toString() == "相机" }
        camera.performClick()
        assertEquals(3, list.adapter!!.itemCount)
    }

    @Test
    fun cameraCellsStartTheCameraAndARecordedVideoComesBack() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val album = Robolectric.buildActivity(MaterialPickActivity::class.java).setup().visible().get()
        laidOut(await { album.findViewById<RecyclerView>(R.id.rv_album_view)?.takeIf { (it.adapter?.itemCount ?: 0) == 1 } })
                .findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.rl_mask_overlay).performClick()
        val photo = shadowOf(album).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.action)
        assertEquals(10000, photo.requestCode)

        val videos = Robolectric.buildActivity(MaterialPickActivity::class.java, Intent().putExtra("extra_pick", 2)).setup().visible().get()
        laidOut(await { videos.findViewById<RecyclerView>(R.id.rv_video_list_view)?.takeIf { (it.adapter?.itemCount ?: 0) == 1 } })
                .findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.rl_mask_overlay).performClick()
        val record = shadowOf(videos).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.intent.action)
        assertEquals(16, record.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0))
        // The camera app writes the clip where it was told to.
        val clip = File(MediaFiles.instance.mediaDir, record.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!)
        clip.writeBytes(ByteArray(2048))
        shadowOf(videos).receiveResult(record.intent, Activity.RESULT_OK, null)

        assertEquals(Activity.RESULT_OK, shadowOf(videos).resultCode)
        assertEquals(clip.absolutePath, shadowOf(videos).resultIntent.getParcelableArrayListExtra<MediaItem>("data")!!.single().path)
    }

    @Test
    fun videoPickerListsDeviceVideosAndReturnsTheChosenOne() {
        val videos = (1..2).map { File(MediaFiles.instance.mediaDir, "v$it.mp4").apply { writeBytes(ByteArray(1024)) } }
        videos.forEach { video ->
            RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.MediaColumns.DATA, video.absolutePath)
                put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                put(MediaStore.MediaColumns.SIZE, video.length())
                put(MediaStore.Video.Media.DURATION, 3000)
            })
        }
        val picker = Robolectric.buildActivity(MaterialPickActivity::class.java,
                Intent().putExtra("extra_pick", 2)).setup().visible().get()
        val list = laidOut(await { picker.findViewById<RecyclerView>(R.id.rv_video_list_view)?.takeIf { (it.adapter?.itemCount ?: 0) == 3 } })
        list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.rl_mask_overlay).performClick()
        picker.findViewById<View>(R.id.tv_custom_menu).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val chosen = shadowOf(picker).resultIntent.getParcelableArrayListExtra<MediaItem>("data")!!.single()
        assertEquals(videos[1].absolutePath, chosen.path)
    }
}

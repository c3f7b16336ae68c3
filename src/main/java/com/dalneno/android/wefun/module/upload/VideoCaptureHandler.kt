/*
 * Records a video through the system camera app and turns the result into an internal intent that
 * carries the new file. Reading captureUri either requests camera and storage permissions and
 * returns Uri.EMPTY, or launches the capture at once. When the permissions come back granted,
 * onRequestPermissionsResult launches the capture instead. The pending output uri is kept in
 * videoUri until createIntent receives the activity result. createIntent then registers the file
 * with MediaStore, announces it to the media scanner and saves a cover frame.
 */
package com.dalneno.android.wefun.module.upload

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dalneno.android.common.util.Logger
import com.dalneno.android.common.util.MediaFiles
import com.dalneno.android.common.util.VideoFrames
import java.io.File

class VideoCaptureHandler(val activity: Activity) : UploadNavigator {
    /**
     * 拍摄视频
     */
    val requestCode = 10001
    var videoUri: Uri? = null

    /**
     * Each read has side effects, either prompting for permissions or launching the camera, so
     * reading it twice with permissions granted starts two captures.
     */
    override val captureUri: Uri
        get() {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        requestCode)
                // The caller gets Uri.EMPTY here, and the capture itself starts later from
                // onRequestPermissionsResult.
                return Uri.EMPTY
            }
            return captureVideo()
        }

    private fun captureVideo(): Uri {
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        val uri = MediaFiles.instance.createUri(activity, MediaFiles.instance.mp4Suffix)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        //设置视频质量
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
        //16秒，时长，限制长度
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 16)

        activity.startActivityForResult(intent, requestCode)

        // The uri is stored so createIntent can locate the recorded file when the result arrives,
        // and a new capture overwrites any earlier pending uri.
        videoUri = uri

        return uri
    }

    override fun createIntent(requestCode: Int, resultCode: Int): Intent? {
        // One request code serves both the permission request and the capture, so only a
        // successful result carrying this code is handled.
        if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK) return null

        // The recorded file is assumed to sit in mediaDir under the uri's last path segment.
        // With no capture pending, e.g. after the activity was recreated, there is no result intent.
        val file = File(MediaFiles.instance.mediaDir, (videoUri ?: return null).lastPathSegment)
        Logger.debug("file is : " + file.absolutePath, tag = "pdw")
        if (!file.exists()) {
            return null
        }
        // The size is logged in whole megabytes by integer division, so a file of 5,500,000 bytes
        // logs 5.
        Logger.debug("file length:" + file.length() / 1024 / 1024)
        val contentValues = ContentValues()
        contentValues.put(MediaStore.Video.Media.TITLE, file.name)
        contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
        contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        contentValues.put(MediaStore.Video.Media.DATE_TAKEN, file.lastModified())
        contentValues.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, file.lastModified())
        contentValues.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis())
        contentValues.put(MediaStore.Video.Media.DATA, file.absolutePath)
        contentValues.put(MediaStore.Video.Media.SIZE, file.length())

        // insert may return null, which only skips the log below, and the result intent is still
        // built.
        val uri = activity.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)

        uri?.let {
            Logger.debug("inert video uri:$uri")
        }
        // The broadcast asks the media scanner to index the file by its path, separately from the
        // MediaStore row just inserted.
        activity.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
        val intent = Intent("inner_intent")
        val originPath = file.absolutePath
        val s = VideoFrames.instance.saveFrame(file.absolutePath)
        // The result is a one-item list under "data", holding the original path and the saved
        // cover frame path (empty when no frame could be read).
        intent.putParcelableArrayListExtra("data", arrayListOf(MediaItem(path = originPath, coverPath = s ?: "")))
        // Clearing the uri makes a repeated result with this code return null instead of reusing
        // the same file.
        videoUri = null//重置
        return intent
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == this.requestCode) {
            // A single denied entry returns without capturing, so the capture starts only when
            // every listed permission was granted.
            permissions.indices.forEach {
                if (grantResults[it] != PackageManager.PERMISSION_GRANTED) {
                    return
                }
            }
            captureVideo()
        }
    }
}

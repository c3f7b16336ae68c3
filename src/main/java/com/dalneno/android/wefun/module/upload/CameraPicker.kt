/*
 * Takes a photo with the system camera and hands the result back as an intent for the picking
 * screen. Reading captureUri launches the camera if camera and storage permission are both held,
 * and otherwise asks for both; onRequestPermissionsResult then launches the camera once every
 * permission is granted. The chosen output Uri is kept in imageUri. createIntent later maps that
 * Uri to a file in the media directory, registers the file with the gallery and wraps its path in
 * an "inner_intent" intent.
 */
package com.dalneno.android.wefun.module.upload

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dalneno.android.common.util.Logger
import com.dalneno.android.common.util.MediaFiles
import java.io.File

class CameraPicker(ctx: Activity) : UploadNavigator {

    /**
     * The camera launch and the permission request share this one code, so both kinds of result
     * are recognised by it.
     */
    val requestCode = 10000
    val activity = ctx
    var imageUri: Uri? = null

    override val captureUri: Uri
        get() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return launchCamera()
        } else {
            ActivityCompat.requestPermissions(activity,
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    requestCode)
            // Uri.EMPTY means no camera was started yet; the camera opens only later, from
            // onRequestPermissionsResult.
            return Uri.EMPTY
        }
    }

    private fun launchCamera(): Uri {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val uri = MediaFiles.instance.createUri(activity)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        activity.startActivityForResult(intent, requestCode)
        // imageUri must be set before the result arrives, because createIntent rebuilds the file
        // from its last path segment.
        imageUri = uri
        return uri
    }

    override fun createIntent(requestCode: Int, resultCode: Int): Intent? {
        if (requestCode != this.requestCode) return null
        if (resultCode != Activity.RESULT_OK) return null

        //保存拍摄的照片
        val mediaDir = MediaFiles.instance.mediaDir
        // The file is looked up by name in the media directory. A null imageUri returns null,
        // since there is no photo to report.
        File(mediaDir, (imageUri ?: return null).lastPathSegment).let { file ->
            Logger.debug("file is : ${file.absolutePath}", tag = "devlog")
            if (file.exists()) {
                MediaStore.Images.Media.insertImage(activity.contentResolver, file.absolutePath, file.name, "")
                val uri = Uri.fromFile(file)
                activity.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
                //通知界面更新
                val intent = Intent("inner_intent")
                val list = arrayListOf(MediaItem(path = file.absolutePath))
                intent.putParcelableArrayListExtra("data", list)
                // Cleared so that a later result with the same code cannot reuse this photo.
                imageUri = null
                return intent
            } else {
                return null
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == this.requestCode) {
            var granted = true
            // Any denied permission blocks the launch; an empty result array leaves granted true.
            for (i in 0 until permissions.size) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false
                    break
                }
            }

            if (granted) launchCamera()
        }
    }
}

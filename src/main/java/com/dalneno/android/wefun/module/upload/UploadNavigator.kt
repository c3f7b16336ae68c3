/*
 * Contract for building an intent from a source and a type, supplying a capture Uri and taking
 * permission results.
 */
package com.dalneno.android.wefun.module.upload

import android.content.Intent
import android.net.Uri

interface UploadNavigator {
    fun createIntent(source:Int,type: Int): Intent?
    val captureUri: Uri
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
}

/*
 * Callbacks for an image load's start, progress, failure and ready file.
 */
package com.dalneno.android.wefun.image2

import java.io.File

interface ImageLoadListener {
    fun onProgress(progress: Float?)

    fun onLoadStart()

    fun onFileReady(file: File?)

    fun onLoadFailed()

}

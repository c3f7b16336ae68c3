package com.dalneno.android.common.util

/**
 * Media helpers for stored publish rows.
 */
object MediaUtil {
    /**
     * The marker that tells a video among a row's "|"-joined covers and paths: the mp4 suffix.
     */
    fun getVideoTag(): String = MediaFiles.instance.mp4Suffix
}

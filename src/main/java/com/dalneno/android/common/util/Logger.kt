package com.dalneno.android.common.util

import android.util.Log

/**
 * Writes to logcat. The tag is the given tag, else the simple name of the given class, else
 * "wefun".
 */
object Logger {

    private const val DEFAULT_TAG = "wefun"

    @JvmStatic
    @JvmOverloads
    fun debug(msg: String?, clazz: Class<*>? = null, tag: String? = null) {
        Log.d(tagOf(clazz, tag), msg.toString())
    }

    @JvmStatic
    @JvmOverloads
    fun info(msg: String?, clazz: Class<*>? = null, tag: String? = null) {
        Log.i(tagOf(clazz, tag), msg.toString())
    }

    private fun tagOf(clazz: Class<*>?, tag: String?): String {
        return tag ?: clazz?.simpleName ?: DEFAULT_TAG
    }
}

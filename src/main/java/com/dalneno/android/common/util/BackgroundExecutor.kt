package com.dalneno.android.common.util

import java.util.concurrent.Executors

/**
 * Runs work off the main thread, one task after another on a single background thread.
 */
object BackgroundExecutor {
    private val executor = Executors.newSingleThreadExecutor()

    @JvmStatic
    fun runInBackground(task: () -> Unit) {
        executor.execute(task)
    }
}

/*
 * Provides a main-thread Handler and starts a background HandlerThread with its own Handler on
 * first use.
 */
package com.dalneno.android.wefun.util2

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

object ThreadHandlers {
  val mainHandler = Handler(Looper.getMainLooper())

  private val subThread = HandlerThread("com.example.sub_thread")
  private val subHandler: Handler

  init {
    // Started first, because the looper exists only once the thread runs.
    subThread.start()
    subHandler = Handler(subThread.looper)
  }
}

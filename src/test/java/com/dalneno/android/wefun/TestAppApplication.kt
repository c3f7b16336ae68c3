package com.dalneno.android.wefun

import com.facebook.soloader.SoLoader

/** Robolectric runs this in place of AppApplication: the JVM host has no native library folder for SoLoader. */
class TestAppApplication : AppApplication() {
    override fun onCreate() {
        SoLoader.setInTestMode()
        super.onCreate()
    }
}

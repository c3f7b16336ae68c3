package com.dalneno.android.wefun

import androidx.core.content.FileProvider
import com.facebook.soloader.SoLoader

/** Robolectric runs this in place of AppApplication: the JVM host has no native library folder for SoLoader. */
class TestAppApplication : AppApplication() {
    override fun onCreate() {
        SoLoader.setInTestMode()
        // Robolectric keeps its class loader from test to test but gives each test new data folders: FileProvider's
        // static cache would keep the first test's folders, where a new app process starts without it
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        super.onCreate()
    }
}

package com.dalneno.android.wefun

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stub.server.LocalServer
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The README's start command (not part of the test run): starts the local server, then the app
 * (AppApplication and MainActivity) pointed at it, prints the texts the first screen shows and writes
 * a screenshot to app/target/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class FirstScreen {
    @Test
    fun show() {
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Lets the first feed page arrive from the server (requests run on background threads).
            repeat(40) {
                Thread.sleep(100)
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            }
            val root = activity.window.decorView
            val dialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            println("== first screen: ${activity.javaClass.name}")
            printTexts(root)
            dialog?.let { println("== dialog"); printTexts(it.window!!.decorView) }
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            root.draw(canvas)
            dialog?.window?.decorView?.let {
                canvas.drawColor(Color.argb(96, 0, 0, 0))
                canvas.save()
                canvas.translate((root.width - it.width) / 2f, (root.height - it.height) / 2f)
                it.draw(canvas)
                canvas.restore()
            }
            val out = File("target/first-screen.png")
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot: ${out.absolutePath}")
        } finally {
            server.stop()
        }
    }

    companion object {
        private lateinit var server: LocalServer

        /** Started before Robolectric creates AppApplication, which reads the setting in onCreate. */
        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = LocalServer.start(0)
            System.setProperty("wefun.server", server.baseUrl())
        }
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

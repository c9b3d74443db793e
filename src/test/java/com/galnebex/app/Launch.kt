package com.galnebex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start command (see README): launches one activity under Robolectric and writes a
 * screenshot of its window; the stand-in server of stubs/ serves it. Not a test: surefire runs it only when named with -Dtest=Launch.
 *   -Dactivity=SettingsActivity   class name, relative to com.galnebex.app or fully qualified
 *   -Dextra.NAME=value            string extras for the intent
 *   -Dwait=2000                   milliseconds to let background work finish before the shot
 *   -Dclick=btnHomeBack,posePickRow/0   views to click, in order, before the shot (id name; /N its Nth child)
 *   -Dout=target/screen.png       where the screenshot goes
 *   -Dlang=en -Dfont=1            saves a language ("", zh-CN, zh-TW, en) and font level (0..2) first, as SettingsActivity does
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w411dp-h891dp-xxhdpi")
class Launch {
    @Test
    fun launch() {
        server.LocalServer.ensureStarted()
        System.getProperty("lang")?.let { PoseRightApp.save(org.robolectric.RuntimeEnvironment.getApplication(), it, (System.getProperty("font") ?: "0").toInt()) }
        val name = System.getProperty("activity")?.takeIf { it.isNotBlank() } ?: "MainActivity"
        val cls = Class.forName(if (name.contains('.') && !name.startsWith(".")) name else "com.galnebex.app.${name.trimStart('.')}")
        @Suppress("UNCHECKED_CAST")
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls as Class<out Activity>)
        System.getProperties().stringPropertyNames().filter { it.startsWith("extra.") }
            .forEach { intent.putExtra(it.removePrefix("extra."), System.getProperty(it)) }
        val controller = Robolectric.buildActivity(cls, intent).setup()
        settle((System.getProperty("wait") ?: "1500").toLong())
        val act = controller.get()
        System.getProperty("click")?.split(',')?.filter { it.isNotBlank() }?.forEach { step ->
            val name = step.substringBefore('/')
            var v = act.findViewById<android.view.View>(act.resources.getIdentifier(name, "id", act.packageName))
            step.substringAfter('/', "").toIntOrNull()?.let { v = (v as android.view.ViewGroup).getChildAt(it) }
            v.performClick()
            settle(300)
        }
        val out = File(System.getProperty("out") ?: "target/screen.png").absoluteFile
        shoot(controller.get(), out)
        println("Launched ${cls.name}; screenshot: $out")
    }

    companion object {
        /** Lets the main looper and background threads run for about [ms] milliseconds. */
        fun settle(ms: Long) {
            val end = System.currentTimeMillis() + ms
            do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) } while (System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
        }

        fun shoot(activity: Activity, out: File) {
            val root = activity.window.decorView
            val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            out.parentFile?.mkdirs()
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}

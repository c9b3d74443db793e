package com.galnebex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
 *   -Dpick=photo.png              the picture that answers the system picker when the page opens it
 *   -Dsteps="选择照片|开始上色"      then (after the clicks), one by one, each followed by the wait:
 *                                 click the view whose text is this, or `@MaskView 0.3,0.5,0.7,0.5`
 *                                 drag across the first MaskView (fractions of its size)
 * What the page saves to the gallery is written next to the screenshot (screen-saved1.png, …).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w411dp-h891dp-xxhdpi")
class Launch {
    @Test
    fun launch() {
        server.LocalServer.ensureStarted()
        System.getProperty("lang")?.let { PoseRightApp.save(org.robolectric.RuntimeEnvironment.getApplication(), it, (System.getProperty("font") ?: "0").toInt()) }
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        val name = System.getProperty("activity")?.takeIf { it.isNotBlank() } ?: "MainActivity"
        val cls = runCatching { Class.forName("com.galnebex.app.${name.trimStart('.')}") }.getOrElse { Class.forName(name) }
        // Every other screen is reached from the launcher, whose start has set up the account client.
        if (cls != MainActivity::class.java) MemberPay.init(org.robolectric.RuntimeEnvironment.getApplication())
        @Suppress("UNCHECKED_CAST")
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls as Class<out Activity>)
        System.getProperties().stringPropertyNames().filter { it.startsWith("extra.") }
            .forEach { intent.putExtra(it.removePrefix("extra."), System.getProperty(it)) }
        val controller = Robolectric.buildActivity(cls, intent).setup()
        val wait = (System.getProperty("wait") ?: "1500").toLong()
        val out = File(System.getProperty("out") ?: "target/screen.png").absoluteFile
        val act = controller.get()
        val resolver = shadowOf(act.contentResolver)
        resolver.setNextDatabaseIdForInserts(0)
        for (i in 1..9) resolver.registerOutputStreamSupplier(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/$i")) {
            File(out.parentFile, out.nameWithoutExtension + "-saved$i.png").also { println("Saved: $it") }.outputStream()
        }
        settle(wait)
        System.getProperty("click")?.split(',')?.filter { it.isNotBlank() }?.forEach { step ->
            val name = step.substringBefore('/')
            var v = act.findViewById<android.view.View>(act.resources.getIdentifier(name, "id", act.packageName))
            step.substringAfter('/', "").toIntOrNull()?.let { v = (v as android.view.ViewGroup).getChildAt(it) }
            v.performClick()
            settle(300)
        }
        if (!System.getProperty("click").isNullOrBlank()) settle(wait)   // the clicks' work, as after a step
        answerPicker(act)
        for (step in (System.getProperty("steps") ?: "").split('|').filter { it.isNotBlank() }) {
            step(act, step.trim()); settle(wait); answerPicker(act)
        }
        shoot(controller.get(), out)
        println("Launched ${cls.name}; screenshot: $out")
    }

    private fun answerPicker(act: Activity) {
        val pick = System.getProperty("pick")?.takeIf { it.isNotBlank() } ?: return
        val req = shadowOf(act).peekNextStartedActivityForResult() ?: return
        if (req.intent.action != Intent.ACTION_GET_CONTENT) return
        shadowOf(act).nextStartedActivityForResult
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(pick).absoluteFile)))
        settle((System.getProperty("wait") ?: "1500").toLong())   // the page's work on the picture, as after a step
    }

    private fun views(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    private fun step(act: Activity, step: String) {
        val all = views(act.window.decorView)
        if (step.startsWith("@")) {
            val (name, at) = step.removePrefix("@").split(' ', limit = 2)
            val v = all.first { it.javaClass.simpleName == name }
            val (x0, y0, x1, y1) = at.split(',').map { it.trim().toFloat() }
            val t = SystemClock.uptimeMillis()
            for (i in 0..10) {
                val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.width * (x0 + (x1 - x0) * i / 10), v.height * (y0 + (y1 - y0) * i / 10), 0))
            }
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, v.width * x1, v.height * y1, 0))
            return
        }
        val v = all.first { it is TextView && it.text.toString() == step }
        // As a person would: a disabled button (a model still loading) is waited for.
        val end = System.currentTimeMillis() + 60_000
        while (!v.isEnabled && System.currentTimeMillis() < end) settle(200)
        v.performClick()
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

/*
 * Runs each image tool screen end to end under Robolectric with native graphics. Each run builds
 * the activity and waits until a TextView reports the model ready, answers the photo picker with a
 * PNG drawn in the test, presses the run button, waits for the done text and captures the PNG that
 * the save button writes to MediaStore. The helpers walk the whole view tree from the window's
 * decor view and find views by type or by their Chinese labels, which the zh-CN qualifier selects.
 * Waits poll with Launch.settle between checks because the tools do their work off the main
 * thread. The tests then check the colour, fill or size of the saved image or of what a view
 * draws, plus a picker race, the repair canvas and FaceLandmarker's measures.
 */
package com.galnebex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.galnebex.app.colorize.ColorizeActivity
import com.galnebex.app.cutout.CutoutActivity
import com.galnebex.app.inpaint.InpaintActivity
import com.galnebex.app.inpaint.MaskView
import com.galnebex.app.portraitfix.FaceLandmarker
import com.galnebex.app.portraitfix.PortraitFixActivity
import com.galnebex.app.superres.BeforeAfterView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.abs
import kotlin.math.min

/** Each AI tool's job through its activity, its models served by the stand-in host. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w411dp-h891dp-xxhdpi")
class AiToolsTest {
    /**
     * Setup from ModelFetcherTest, applied before every test in this class.
     */
    @Before fun serve() = com.galnebex.ModelFetcherTest.useModelHost()

    /**
     * Flattens the tree in pre-order: a group comes before its children, so first() returns the
     * outermost match, and a leaf gives a one-item list.
     */
    private fun all(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)
    /**
     * Returns the first view of type T anywhere in the window; if there is none, first() throws
     * and the test fails.
     */
    private inline fun <reified T : View> Activity.find(): T = all(window.decorView).filterIsInstance<T>().first()
    /**
     * Matches the button's whole text exactly.
     */
    private fun Activity.button(text: String) = all(window.decorView).filterIsInstance<Button>().first { it.text == text }
    /**
     * Matches a substring of any TextView, buttons included, so a status word is found inside a
     * longer line.
     */
    private fun Activity.shows(text: String) = all(window.decorView).any { it is TextView && it.text.contains(text) }

    /**
     * Polls cond and fails with the label once 90 seconds of wall-clock time have passed, calling
     * Launch.settle(100) between checks.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 90_000
        // The condition is checked before the clock, so a condition that is already true returns
        // at once.
        while (!cond()) { assertTrue("timed out waiting for $what", System.currentTimeMillis() < end); Launch.settle(100) }
    }

    /** Answers the system picker the page opened with a PNG of [bmp]. */
    private fun pick(act: Activity, bmp: Bitmap) {
        // Quality 100 does not matter for PNG, which is lossless, so the page decodes exactly the
        // drawn pixels; each pick overwrites the same cache file.
        val f = File(act.cacheDir, "picked.png").apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // The picker request must already be pending, so pick is only called once the page has
        // asked for a photo.
        val req = shadowOf(act).nextStartedActivityForResult
        // Answers only a GET_CONTENT request.
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        // Returns RESULT_OK with a file Uri to the PNG, matched to the request the page made.
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    /** Catches what the page's next save writes to the gallery. */
    private fun gallery(act: Activity): ByteArrayOutputStream {
        val out = ByteArrayOutputStream()
        // With the insert id counter at 0, the save's insert gets the images Uri ending in /1,
        // which is the Uri registered on the next line.
        shadowOf(act.contentResolver).setNextDatabaseIdForInserts(0)
        // Bytes the page writes to that Uri land in out instead of storage.
        shadowOf(act.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), out)
        return out
    }
    /**
     * The !! fails the test if the captured bytes do not decode, for example when the save wrote
     * nothing.
     */
    private fun png(out: ByteArrayOutputStream) = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size())!!

    /**
     * Paints the view at its laid-out size into a new bitmap, so the test sees what the view
     * shows; a view of zero size makes createBitmap throw.
     */
    private fun drawn(v: View) = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }

    /**
     * Builds a w×h ARGB picture filled with bg, then lets draw paint on it with one fresh Paint
     * whose colour the lambda sets.
     */
    private fun picture(w: Int, h: Int, bg: Int, draw: Canvas.(Paint) -> Unit) =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { Canvas(it).apply { drawColor(bg); draw(Paint()) } }

    /**
     * Sends one touch at view-local (x, y), with its down time and event time both set to now.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    /** Opens the tool, waits for its model, picks [src], runs it and saves: the saved PNG. */
    private fun <T : Activity> runTool(cls: Class<T>, src: Bitmap, run: String, save: String, beforeRun: (T) -> Unit = {}): Pair<T, Bitmap> {
        // setup() takes the page through create, start and resume, and lays it out.
        val act = Robolectric.buildActivity(cls).setup().get()
        waitFor("the model") { act.shows("模型就绪") }
        // The pick button is found by the prefix of its label.
        all(act.window.decorView).filterIsInstance<Button>().first { it.text.startsWith("选择") }.performClick()
        pick(act, src)
        // Lets the page take in the picked photo before beforeRun reads its views, for example the
        // MaskView's size.
        Launch.settle(100)
        beforeRun(act)
        act.button(run).performClick()
        // The run happens off the main thread, so this polls for the done text.
        waitFor("the result") { act.shows("完成") }
        // Armed before the click; png(out) is read straight after performClick, so the test relies
        // on the save having written by then.
        val out = gallery(act)
        act.button(save).performClick()
        return act to png(out)
    }

    @Test
    fun colorizeTintsAGrayPhotoAndSavesIt() {
        // Builds a horizontal grey ramp: v = x*255/299 runs from 0 at x=0 to 255 at x=299, and at
        // x=150 it is 38250/299 = 127, a mid-tone.
        val gray = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        for (x in 0 until 300) for (y in 0 until 200) { val v = x * 255 / 299; gray.setPixel(x, y, Color.rgb(v, v, v)) }
        val (act, saved) = runTool(ColorizeActivity::class.java, gray, "开始上色", "保存到相册")
        // The saved picture keeps the source's 300-pixel width.
        assertEquals(300, saved.width)
        val mid = saved.getPixel(150, 100)
        // At the centre, red must exceed blue by more than 20, so the grey ramp came back with a
        // warm tint.
        assertTrue("warm mid-tones: ${Integer.toHexString(mid)}", Color.red(mid) > Color.blue(mid) + 20)
        // The compare view: the original on the divider's left, the colorized picture on its right.
        val shown = drawn(act.find<BeforeAfterView>())
        // Samples at 3/8 and 5/8 of the width, on either side of the middle, at half height.
        val left = shown.getPixel(shown.width * 3 / 8, shown.height / 2)
        val right = shown.getPixel(shown.width * 5 / 8, shown.height / 2)
        // The left sample stays grey (red and blue within 3 of each other), while the right one is
        // tinted (red above blue by more than 15).
        assertTrue(abs(Color.red(left) - Color.blue(left)) < 4 && Color.red(right) > Color.blue(right) + 15)
    }

    @Test
    fun inpaintFillsThePaintedSquareFromItsSurroundings() {
        // Grey 150 photo with a black 60×60 square from (170,120) to (230,180), which is the part
        // to remove.
        val src = picture(400, 300, Color.rgb(150, 150, 150)) { p -> p.color = Color.BLACK; drawRect(170f, 120f, 230f, 180f, p) }
        val (_, saved) = runTool(InpaintActivity::class.java, src, "开始去除", "保存") { act ->
            val mv = act.find<MaskView>()
            // Repeats a fit-centre mapping from photo pixels to view pixels; for a 1233×900 view,
            // s = min(3.08, 3.0) = 3.0.
            val s = min(mv.width / 400f, mv.height / 300f)
            // Margins left by centring the scaled photo: with that view, ox = (1233-1200)/2 = 16.5
            // and oy = 0.
            val ox = (mv.width - 400 * s) / 2; val oy = (mv.height - 300 * s) / 2
            // Rows 112, 118 … 184, fourteen strokes 6 pixels apart from x=160 to 240, cover the
            // square with a margin on each side.
            for (y in 112..188 step 6) {
                // Each row is one down, move, up stroke across the MaskView.
                touch(mv, MotionEvent.ACTION_DOWN, ox + 160 * s, oy + y * s)
                touch(mv, MotionEvent.ACTION_MOVE, ox + 240 * s, oy + y * s)
                touch(mv, MotionEvent.ACTION_UP, ox + 240 * s, oy + y * s)
            }
        }
        // Checks the square's centre, a point just inside its corner and the untouched corner
        // (10,10): red and blue must each be within 11 of the grey 150.
        for ((x, y) in listOf(200 to 150, 175 to 125, 10 to 10)) {
            val c = saved.getPixel(x, y)
            assertTrue("($x,$y) ${Integer.toHexString(c)}", abs(Color.red(c) - 150) < 12 && abs(Color.blue(c) - 150) < 12)
        }
    }

    @Test
    fun portraitFixRestoresTheFaceAndLeavesTheRest() {
        // Blue backdrop with a reddish coat, a skin oval face from (100,95) to (260,305), eyes at
        // y=180 and a mouth bar at y 250–256.
        val src = picture(360, 480, Color.rgb(70, 110, 190)) { p ->
            p.color = Color.rgb(150, 60, 40); drawOval(30f, 320f, 330f, 620f, p)    // a reddish coat
            p.color = Color.rgb(215, 170, 140); drawOval(100f, 95f, 260f, 305f, p)
            p.color = Color.rgb(40, 30, 30); drawCircle(150f, 180f, 8f, p); drawCircle(210f, 180f, 8f, p)
            drawRect(150f, 250f, 210f, 256f, p)
        }
        val (_, saved) = runTool(PortraitFixActivity::class.java, src, "开始修复", "保存到相册")
        // The face, found by its landmarks, is restored from brow to chin; the coat and the corner are not.
        for (y in listOf(140, 220, 280)) {
            // Column 180 is the face's centre; rows 140, 220 and 280 lie above the eyes, between
            // the eyes and the mouth, and below the mouth.
            val face = saved.getPixel(180, y)
            // The drawn skin has green 170, and the restored skin must reach at least 175.
            assertTrue("restored skin at $y: ${Integer.toHexString(face)}", Color.green(face) >= 170 + 5)
        }
        // (180,460) lies in the coat circle, centre (180,470) with radius 150, below the face; it
        // must come out bit-for-bit unchanged.
        assertEquals(src.getPixel(180, 460), saved.getPixel(180, 460))
        // The background corner must also be unchanged.
        assertEquals(src.getPixel(5, 5), saved.getPixel(5, 5))
    }

    @Test
    fun cutoutMakesATransparentCutAndIdPhotosOfTheirSpec() {
        // Reddish oval subject from (90,110) to (310,450) on a blue backdrop.
        val person = picture(400, 500, Color.rgb(90, 160, 220)) { p ->
            p.color = Color.rgb(150, 60, 40); drawOval(90f, 110f, 310f, 450f, p)
        }
        // Starts the page with presetSpec TWO; its first preview is asserted below to be 413×579.
        val start = Intent(RuntimeEnvironment.getApplication(), CutoutActivity::class.java).putExtra("presetSpec", "TWO")
        val act = Robolectric.buildActivity(CutoutActivity::class.java, start).setup().get()
        // The page is answered at once with no button press, because pick finds the picker request
        // the page opened during setup.
        pick(act, person)
        val img = act.findViewById<ImageView>(R.id.imgPreview)
        // Read fresh each time, since the page swaps the preview's drawable; it is null until a
        // BitmapDrawable is set.
        fun preview() = (img.drawable as? BitmapDrawable)?.bitmap
        waitFor("the cut") { preview() != null }
        // Pixel size of the preview for spec TWO.
        assertEquals(413 to 579, preview()!!.width to preview()!!.height)

        val rowSpec = act.findViewById<LinearLayout>(R.id.rowSpec)
        rowSpec.getChildAt(0).performClick()                                      // 原图
        act.findViewById<LinearLayout>(R.id.rowColor).getChildAt(4).performClick() // 透明
        // Waits until the top-left corner is fully transparent, which means the transparent
        // background has been applied.
        waitFor("a transparent cut") { Color.alpha(preview()!!.getPixel(0, 0)) == 0 }
        val cut = preview()!!
        // The subject's centre keeps its exact colour through the cut.
        assertEquals(Color.rgb(150, 60, 40), cut.getPixel(cut.width / 2, cut.height / 2))

        act.findViewById<LinearLayout>(R.id.rowSpec).getChildAt(1).performClick() // 一寸
        // The one-inch spec comes out 295 wide and, on the next line, 413 tall.
        waitFor("the one-inch photo") { preview()!!.width == 295 }
        assertEquals(413, preview()!!.height)
        // The corner is opaque white, although the transparent colour chip was the last one
        // chosen.
        assertEquals(Color.WHITE, preview()!!.getPixel(3, 3))

        // The repair brush erases the subject where the finger goes.
        act.findViewById<Button>(R.id.btnRepairToggle).performClick()
        // A down and an up at the preview's centre make a single dab of the brush.
        touch(img, MotionEvent.ACTION_DOWN, img.width / 2f, img.height / 2f)
        touch(img, MotionEvent.ACTION_UP, img.width / 2f, img.height / 2f)
        act.findViewById<Button>(R.id.btnRepairDone).performClick()
        // Waits for both the one-inch size and a white pixel where the brush went, because the
        // repaired render arrives later.
        waitFor("the repaired photo") { preview()!!.width == 295 && preview()!!.getPixel(147, 160) == Color.WHITE }

        val out = gallery(act)
        act.findViewById<Button>(R.id.btnSave).performClick()
        // The saved file keeps the one-inch width.
        assertEquals(295, png(out).width)
    }

    /** A photo picked while the worker still runs on the last one: the run reads it whole, and its late result is not shown. */
    @Test
    fun aToolKeepsThePhotoItWorksOnWhenAnotherIsPicked() {
        // The first photo is 360×480 and the second, below, is 300×200, so the status text tells
        // which photo the page holds.
        val first = picture(360, 480, Color.rgb(70, 110, 190)) { p -> p.color = Color.rgb(215, 170, 140); drawOval(100f, 95f, 260f, 305f, p) }
        // Each entry pairs a tool page with the label of its run button.
        for ((cls, run) in listOf(ColorizeActivity::class.java to "开始上色", InpaintActivity::class.java to "开始去除", PortraitFixActivity::class.java to "开始修复")) {
            val page = Robolectric.buildActivity(cls).setup()
            val act = page.get()
            waitFor("the model") { act.shows("模型就绪") }
            fun choose(b: Bitmap) { all(act.window.decorView).filterIsInstance<Button>().first { it.text.startsWith("选择") }.performClick(); pick(act, b) }
            choose(first)
            // Paints one spot on the mask before running inpaint.
            if (act is InpaintActivity) act.find<MaskView>().let { touch(it, MotionEvent.ACTION_DOWN, it.width / 2f, it.height / 2f) }
            // The page's worker is held, as by a slow model, until the second photo is in.
            val worker = cls.getDeclaredField("executor").apply { isAccessible = true }.get(act) as java.util.concurrent.ExecutorService
            val gate = java.util.concurrent.CountDownLatch(1)
            // Queues a task that blocks on the latch ahead of the run that the click queues.
            worker.execute { gate.await() }
            act.button(run).performClick()
            // A plain grey 300×200 second photo is picked while the run is held.
            choose(picture(300, 200, Color.GRAY) {})
            gate.countDown()
            // Releases the gate, then waits for an empty task queued after the run, so the run's
            // body has finished.
            worker.submit {}.get()
            // Gives the run's posted result time to reach the main thread.
            Launch.settle(200)
            // The page must still name the second photo's size; on failure the message shows the
            // first TextView's text.
            assertTrue("${cls.simpleName}: ${all(act.window.decorView).filterIsInstance<TextView>().first().text}", act.shows("已选 300×200"))
            // The compare view must draw without throwing once the late result is dropped.
            drawn(act.find<BeforeAfterView>())
            // Destroys each page before the next tool is built.
            page.destroy()
        }
    }

    /** The repair canvas stays in view while repairing, and leaving it shows the last photo until the new one is in. */
    @Test
    fun cutoutRepairCanvasStaysInViewUntilItsRenderIsIn() {
        val act = Robolectric.buildActivity(CutoutActivity::class.java).setup().get()
        // Picks at once, because the page opens the picker during setup.
        pick(act, picture(400, 500, Color.rgb(90, 160, 220)) { p -> p.color = Color.rgb(150, 60, 40); drawOval(90f, 110f, 310f, 450f, p) })
        val img = act.findViewById<ImageView>(R.id.imgPreview)
        fun preview() = (img.drawable as? BitmapDrawable)?.bitmap
        waitFor("the cut") { preview() != null }
        // Enters repair mode; the preview now holds the repair canvas, which the next line keeps.
        act.findViewById<Button>(R.id.btnRepairToggle).performClick()
        val canvas = preview()
        act.findViewById<LinearLayout>(R.id.rowSpec).getChildAt(1).performClick()   // 一寸, while repairing
        Launch.settle(500)
        // Same instance (===): changing the spec during repair did not replace the canvas, even
        // after 500 ms.
        assertTrue(preview() === canvas)
        act.findViewById<Button>(R.id.btnRepairDone).performClick()
        // The preview must draw without throwing right after leaving repair, while the one-inch
        // render may still be pending.
        drawn(img)
        waitFor("the one-inch photo") { preview()!!.width == 295 }
    }

    /** The face box and eye distance are in the photo's pixels, and the photo handed in stays usable. */
    @Test
    fun faceLandmarkerMeasuresInThePhotosPixelsAndLeavesItWhole() {
        // Built and initialised directly, without any page, and closed at the end.
        val lm = FaceLandmarker(RuntimeEnvironment.getApplication()).apply { init() }
        fun face(s: Int) = picture(256 * s, 256 * s, Color.rgb(70, 110, 190)) { p -> p.color = Color.rgb(215, 170, 140); drawOval(70f * s, 50f * s, 186f * s, 210f * s, p) }
        // An immutable copy (copy with false), so detect must work on a bitmap it cannot write to
        // and leave it unrecycled.
        val small = face(1).copy(Bitmap.Config.ARGB_8888, false)
        val a = lm.detect(small)!!
        assertFalse(small.isRecycled)
        // The same face drawn three times larger (768 pixels): the eye distance must scale by 3
        // within 0.1, so it is measured in the input's own pixels.
        val b = lm.detect(face(3))!!
        assertEquals(3f, b.eyeDist / a.eyeDist, 0.1f)
        lm.close()
    }
}

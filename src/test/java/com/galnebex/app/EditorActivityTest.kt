/*
 * Drives EditorActivity under Robolectric with native graphics, opening it each time with intent
 * extras as the capture screen would and waiting until the review score shows. Photos are drawn
 * pixel by pixel into 240×320 PNGs in the cache, either a two-tone edge and centre block for the
 * auto presets or a sky, ground and face scene. A Screen wrapper binds the layout and reads the
 * preview bitmap and the four slider values. The tests compare these with exact numbers after
 * filter, crop, recipe, variant, auto, reset and AI actions. Every controller opened is kept so
 * that it is paused, stopped and destroyed after the test.
 */
package com.galnebex.app

import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galnebex.app.databinding.ActivityEditorBinding
import com.galnebex.app.works.WorksActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import com.galnebex.ModelFetcher
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The same model setup as the AI tool tests, applied before each test.
     */
    @Before fun serve() = com.galnebex.ModelFetcherTest.useModelHost()
    // Destroyed at the end, so a late background result (the aesthetic score) lays out no window in the next test.
    private val opened = ArrayList<org.robolectric.android.controller.ActivityController<EditorActivity>>()
    /**
     * Pauses, stops and destroys every controller opened in the test, in the order they were
     * opened.
     */
    @After fun close() = opened.forEach { it.pause().stop().destroy() }

    /** A 240x320 picture: [edge] colour around a [centre] block, or sky, ground and a face. */
    private fun photo(name: String, edge: Int? = null, centre: Int = 0): String {
        val b = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888)
        for (y in 0 until 320) for (x in 0 until 240) {
            // The centre block spans x 60–180 and y 80–240, which is 121×161 pixels, about a
            // quarter of the frame.
            val inCentre = x in 60..180 && y in 80..240
            b.setPixel(x, y, when {
                edge != null -> if (inCentre) centre else edge
                (x - 120) * (x - 120) + (y - 130) * (y - 130) < 1600 -> Color.rgb(225, 180, 150)
                // Sky above y=160, with red rising from 90 to 129 as y grows; below that, ground
                // in 8-pixel vertical stripes whose red alternates between 60 and 100.
                y < 160 -> Color.rgb(90 + y / 4, 150, 230)
                else -> Color.rgb(60 + (x / 8) % 2 * 40, 120, 60)
            })
        }
        // Files with the same name overwrite each other, so two calls with one name share a file.
        val f = File(app.cacheDir, "$name.png")
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f.absolutePath
    }

    /**
     * Drains the main looper before every check and sleeps 30 ms between checks, failing after ms,
     * which is 20 seconds by default.
     */
    private fun waitFor(what: String, ms: Long = 20000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(30)
        }
    }

    /**
     * Wraps one editor and binds the first child of its content frame, which is the layout root.
     */
    private class Screen(val act: EditorActivity) {
        val b: ActivityEditorBinding = ActivityEditorBinding.bind((act.findViewById<View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0))
        /**
         * The preview's current bitmap; the cast throws if the ImageView holds another kind of
         * drawable.
         */
        val preview: Bitmap get() = (b.imgPreview.drawable as BitmapDrawable).bitmap
        /**
         * Progress of brightness, contrast, saturation and beauty, in the order the tests'
         * four-number lists use.
         */
        val sliders get() = listOf(b.seekBright, b.seekContrast, b.seekSat, b.seekBeauty).map { it.progress }
        /**
         * Clicks the first child of the row whose text equals text exactly; children that are not
         * TextViews never match.
         */
        fun chip(row: LinearLayout, text: String) = (0 until row.childCount).map { row.getChildAt(it) }
            .first { (it as? TextView)?.text == text }.performClick()
    }

    /** Opens the editor and waits for its review, as the capture screen would start it. */
    private fun open(extras: Intent.() -> Unit): Screen {
        val i = Intent(app, EditorActivity::class.java).apply(extras)
        // Added to opened before setup runs, so @After also closes a page whose setup throws.
        val s = Screen(Robolectric.buildActivity(EditorActivity::class.java, i).also { opened += it }.setup().get())
        // The review counts as in once its score text contains 分.
        waitFor("the review") { s.b.tvReviewScore.text.contains("分") }
        return s
    }

    /**
     * Sum of R, G and B, from 0 to 765, used to compare brightness.
     */
    private fun luma(b: Bitmap, x: Int, y: Int) = b.getPixel(x, y).let { Color.red(it) + Color.green(it) + Color.blue(it) }

    @Test
    fun filtersCropsAndSlidersRenderThePhoto() {
        val s = open { putExtra("PATH", photo("p")) }
        val first = s.preview
        assertEquals(240, first.width)
        s.chip(s.b.filterRow, "黑白")
        val grey = s.preview.getPixel(20, 20)
        assertNotEquals(first.getPixel(20, 20), grey)
        // All three channels are equal, so the black-and-white filter turned the pixel grey.
        assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey))
        s.chip(s.b.cropRow, "1:1")
        // The 1:1 crop makes the preview square.
        assertEquals(s.preview.width, s.preview.height)
        val before = luma(s.preview, 20, 20)
        // Made focusable so the key event reaches it; one DPAD_RIGHT must raise the progress above
        // 50.
        s.b.seekBright.isFocusable = true
        s.b.seekBright.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertTrue(s.b.seekBright.progress > 50)
        // A higher brightness value makes the same pixel brighter.
        assertTrue(luma(s.preview, 20, 20) > before)
    }

    @Test
    fun reviewShowsScoreAndFindingsAndItsFixSetsTheSliders() {
        val path = photo("p")
        val s = open { putExtra("PATH", path) }
        // Runs the same analysis on the decoded file, so the screen can be compared with it field
        // by field.
        val r = PhotoReview.analyze(BitmapFactory.decodeFile(path))
        assertTrue(s.b.tvReviewScore.text.startsWith("${r.score} 分 · ${r.grade}"))
        // Findings are numbered from 1, each with its tag in 【】 brackets.
        assertTrue(s.b.tvReviewBody.text.contains("1. 【${r.findings[0].tag}】"))
        // The body is hidden until the toggle is pressed.
        assertEquals(View.GONE, s.b.tvReviewBody.visibility)
        s.b.btnToggleReview.performClick()
        assertEquals(View.VISIBLE, s.b.tvReviewBody.visibility)
        assertEquals(View.VISIBLE, s.b.btnFixReview.visibility)
        s.b.btnFixReview.performClick()
        // The fix copies autoFix's four values onto the sliders, in slider order.
        assertEquals(listOf(r.autoFix.bright, r.autoFix.contrast, r.autoFix.sat, r.autoFix.beauty), s.sliders)
        assertEquals(View.VISIBLE, s.b.compareView.visibility)
    }

    @Test
    fun compareShowsTheOriginalInItsOwnShapeBesideTheCrop() {
        val s = open { putExtra("PATH", photo("p")) }
        s.chip(s.b.cropRow, "1:1")
        s.b.btnCompare.performClick()
        val v = s.b.compareView
        waitFor("the compare") { v.width > 0 }
        val shot = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(android.graphics.Canvas(it)) }
        // Left of the divider the 3:4 original, centred on the view's dark ground: its width over its height.
        val ground = shot.getPixel(0, 0)
        // The first column on the middle row that differs from the ground is the original's left
        // edge.
        val left = (0 until v.width).first { shot.getPixel(it, v.height / 2) != ground }
        // The original's height, counted down the column 2 pixels inside its left edge.
        val tall = (0 until v.height).count { shot.getPixel(left + 2, it) != ground }
        // The width is the view width minus the two equal side margins; a 3:4 photo 300 wide is
        // 400 tall, and 300/400 = 0.75.
        assertEquals(0.75f, (v.width - 2f * left) / tall, 0.03f)
    }

    @Test
    fun autoPicksTheBacklitDarkOrGeneralPreset() {
        // A light edge (190,190,180) around a dark centre (25,25,30) makes a backlit subject.
        val backlit = photo("backlit", Color.rgb(190, 190, 180), Color.rgb(25, 25, 30))
        // Passes nose coordinates, which plain below does not; that is the only difference between
        // the two opens.
        val flashed = open { putExtra("PATH", backlit); putExtra("NOSE_X", 0.5f); putExtra("NOSE_Y", 0.5f) }
        flashed.b.btnAuto.performClick()
        // The exact backlit preset: brightness, contrast, saturation and beauty.
        assertEquals(listOf(54, 56, 56, 30), flashed.sliders)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("逆光"))
        val plain = open { putExtra("PATH", backlit) }
        plain.b.btnAuto.performClick()
        // (120,160) is the centre of the picture; the run with a nose must be brighter there.
        assertTrue("face flash lights the nose", luma(flashed.preview, 120, 160) > luma(plain.preview, 120, 160))

        // A dark edge around a dark centre picks the dark preset.
        val dark = open { putExtra("PATH", photo("dark", Color.rgb(40, 40, 50), Color.rgb(60, 50, 50))) }
        dark.b.btnAuto.performClick()
        assertEquals(listOf(58, 55, 56, 25), dark.sliders)

        // The scene photo is neither, so it picks the general preset.
        val general = open { putExtra("PATH", photo("p")) }
        general.b.btnAuto.performClick()
        assertEquals(listOf(53, 56, 56, 35), general.sliders)
        assertEquals(View.VISIBLE, general.b.compareView.visibility)
    }

    @Test
    fun recipesVariantsCompareResetAndZoom() {
        val s = open { putExtra("PATH", photo("p")) }
        s.chip(s.b.recipeRow, "人像出片")
        assertEquals(listOf(55, 54, 58, 40), s.sliders)
        assertEquals(View.VISIBLE, s.b.compareView.visibility)
        // The variant thumbnails arrive later, so the test waits until four are in the row.
        waitFor("the variant thumbnails") { s.b.variantRow.childCount == 4 }
        s.b.variantRow.getChildAt(1).performClick()
        // The second thumbnail's values.
        assertEquals(listOf(50, 58, 46, 8), s.sliders)
        s.b.btnCompare.performClick()
        // Pressing compare again hides the compare view.
        assertEquals(View.GONE, s.b.compareView.visibility)
        s.b.btnReset.performClick()
        // Reset puts brightness, contrast and saturation back to 50 and beauty back to 0.
        assertEquals(listOf(50, 50, 50, 0), s.sliders)
        s.b.imgPreview.performClick()
        // Tapping the preview opens a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun secondScoredShotOfTheSameKeyReportsItsDeltaToTheHistory() {
        val path = photo("p")
        // Both opens use the same context and the same photo, so they share a key and score alike.
        val ctx = ShotContext(posture = "STANDING", scene = "人像", poseId = "s1")
        val first = open { putExtra("PATH", path); putExtra("SHOT_CONTEXT", ctx) }
        assertTrue(first.b.tvReviewBody.text.contains("绝对质量"))
        assertTrue(!first.b.tvReviewScore.text.contains("历史水平"))
        val second = open { putExtra("PATH", path); putExtra("SHOT_CONTEXT", ctx) }
        // The second score equals the first, so its change against the history is +0.
        assertTrue(second.b.tvReviewScore.text.contains("比你的历史水平 +0"))
        val store = PoseScoreStore(app)
        // The store counts two shots under the key built from posture, scene and pose id.
        assertEquals(2, store.get(store.key("STANDING", "人像", "s1"))?.count)
    }

    @Test
    fun saveWritesAJpegToPictures() {
        val s = open { putExtra("PATH", photo("p")) }
        s.b.btnSave.performClick()
        val media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val cr = s.act.contentResolver
        // Reads the id and relative path of the last row in the images table, which is the new
        // save.
        val id = cr.query(media, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH), null, null, null)!!.use { c ->
            assertTrue("a published row", c.moveToLast())
            // The file is saved in a folder under Pictures.
            assertTrue(c.getString(1).startsWith("Pictures/摆拍王"))
            c.getLong(0)
        }
        // Reopens the saved image by its id; it keeps the 240-pixel source width.
        val saved = cr.openInputStream(ContentUris.withAppendedId(media, id))!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(240, saved.width)
        // The saved dialog's share button hands a copy to the works square.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(s.act).nextStartedActivity
        assertEquals(WorksActivity::class.java.name, next.component?.className)
        // The share intent carries exactly one string extra, a path to a file that is not empty;
        // single() fails if there are more.
        assertTrue(File(next.extras!!.keySet().map { next.extras!!.getString(it) }.single()!!).length() > 0)
    }

    @Test
    fun aiEnhanceUpscalesAndTheAestheticScoreShows() {
        val s = open { putExtra("PATH", photo("p")) }
        // The aesthetic score arrives later, shown out of 10.
        waitFor("the aesthetic score") { s.b.tvAesthetic.visibility == View.VISIBLE }
        assertTrue(s.b.tvAesthetic.text.contains("/10"))
        // The AI button is the last child of the action row.
        val ai = s.b.actionRow.getChildAt(s.b.actionRow.childCount - 1) as Button
        ai.performClick()
        // The button is disabled while the enhancement runs and enabled again when it is done.
        assertTrue(!ai.isEnabled)
        waitFor("the AI result") { ai.isEnabled }
        assertEquals("✨ AI 增强完成", ShadowToast.getTextOfLatestToast())
        // The enhanced preview is 480 wide, twice the 240-pixel source.
        assertEquals(480, s.preview.width)
        // Later edits build on the enhanced picture, until reset drops it.
        s.chip(s.b.cropRow, "1:1")
        // The 1:1 crop is applied to the enhanced picture, so the width stays 480.
        assertEquals(480, s.preview.width)
        s.b.btnReset.performClick()
        // Reset drops the enhanced picture and goes back to the 240-pixel source.
        assertEquals(240, s.preview.width)

        // A portrait scene runs the face restorer instead, which keeps the size.
        val p = open { putExtra("PATH", photo("p")); putExtra("SCENE_LABEL", "人像") }
        val btn = p.b.actionRow.getChildAt(p.b.actionRow.childCount - 1) as Button
        btn.performClick()
        waitFor("the portrait result") { btn.isEnabled }
        assertEquals("✨ AI 增强完成", ShadowToast.getTextOfLatestToast())
        // Face restoration keeps the 240-pixel width.
        assertEquals(240, p.preview.width)
    }

    @Test
    fun superResDoublesAPhotoLargerThanAThousandPixels() {
        val e = com.galnebex.app.superres.SuperResEngine(app).apply { init() }
        // A blank 1100×40 bitmap with an empty lambda; the result doubles each side to 2200×80.
        val out = e.upscale(Bitmap.createBitmap(1100, 40, Bitmap.Config.ARGB_8888)) {}!!
        assertEquals(2200 to 80, out.width to out.height)
    }

    @Test
    fun aiEnhanceWithoutItsModelReportsTheInitError() {
        // Points ModelFetcher at port 1 on the local host, from which no model arrives.
        ModelFetcher.base = "http://127.0.0.1:1"
        val s = open { putExtra("PATH", photo("p")) }
        val ai = s.b.actionRow.getChildAt(s.b.actionRow.childCount - 1) as Button
        ai.performClick()
        waitFor("the AI result") { ai.isEnabled }
        // The failure toast shows, and the next line checks that the button's label comes back.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("AI 增强失败"))
        assertEquals("AI 增强", ai.text)
    }

    @Test
    fun missingPathFallsBackToABlankBitmap() {
        // Without PATH the editor shows a 100×100 bitmap.
        val s = open { }
        assertEquals(100, s.preview.width)
        assertEquals(100, s.preview.height)
    }

    @Test
    fun aiEnhanceAfterAFilterAppliesTheFilterOnce() {
        // Edge and centre are the same grey 120, so the whole picture is uniform.
        val s = open { putExtra("PATH", photo("grey", Color.rgb(120, 120, 120), Color.rgb(120, 120, 120))) }
        s.chip(s.b.filterRow, "暖阳")
        // The warm filter's colour at the centre of the 240×320 picture.
        val warm = s.preview.getPixel(120, 160)
        val ai = s.b.actionRow.getChildAt(s.b.actionRow.childCount - 1) as Button
        ai.performClick()
        waitFor("the AI result") { ai.isEnabled }
        assertEquals(480, s.preview.width)
        // (240,320) is the same centre in the doubled picture.
        val after = s.preview.getPixel(240, 320)
        // the filter's warmth is laid over the enhanced picture once, not twice
        assertEquals(Color.red(warm).toFloat(), Color.red(after).toFloat(), 2f)
        assertEquals(Color.blue(warm).toFloat(), Color.blue(after).toFloat(), 2f)
    }
}

/*
 * Exercises scanning end to end under Robolectric with native graphics and a Chinese xxhdpi phone
 * configuration. It covers capture in each mode, import, page editing, the filmstrip, exports to
 * PDF, Word, Excel, images and a password ZIP, plus image routines called directly. Each test
 * starts from an empty ScanSession, a FakeMedia provider under the media authority, and a tilted
 * synthetic photo in the cache. Work runs asynchronously, so tests poll in bounded idle loops
 * until a page count, OCR result or exporting flag changes, then read exports back from
 * FakeMedia's files.
 */
package com.galnebex.app.scan

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galnebex.app.Launch.Companion.settle
import com.galnebex.app.R
import net.lingala.zip4j.ZipFile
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
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.zip.ZipInputStream

/** MediaStore for the exports: each insert gets a file under the cache. */
class FakeMedia : ContentProvider() {
    /**
     * Files in insertion order. A file's position here is the last segment of the Uri insert
     * returns, which is how openFile and export find it.
     */
    val files = ArrayList<File>()
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // The name joins the current index with _display_name, so two exports with the same
        // display name still get separate files. Missing ContentValues throw.
        files += File(context!!.cacheDir, "media_${files.size}_" + values!!.getAsString("_display_name"))
        return Uri.withAppendedPath(uri, "${files.size - 1}")
    }
    /**
     * The file is created on first open, and the mode string is parsed into ParcelFileDescriptor
     * flags.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files[uri.lastPathSegment!!.toInt()].apply { createNewFile() }, ParcelFileDescriptor.parseMode(mode))
    /**
     * Query returns null, and delete and update change nothing, so only insert and openFile do any
     * work.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w411dp-h891dp-xxhdpi")
class ScanTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Set in setUp. export reads its files list to get the bytes each export wrote.
     */
    private lateinit var media: FakeMedia

    companion object {
        /** A 900x1200 page with large printed words, photographed tilted on a brown desk. */
        fun scene(): Bitmap {
            val page = Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888)
            Canvas(page).apply {
                drawColor(Color.WHITE)
                val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 72f; isFakeBoldText = true }
                drawText("RECEIPT 4711", 80f, 220f, p); drawText("TOTAL 250", 80f, 420f, p); drawText("PAID", 80f, 620f, p)
            }
            val out = Bitmap.createBitmap(1600, 1400, Bitmap.Config.ARGB_8888)
            // Maps the page's corners, clockwise from top-left, onto a slightly rotated
            // quadrilateral inside the 1600x1400 canvas. The same eight numbers are passed to
            // warpPerspective in the export and editor tests to flatten the page again.
            val m = Matrix().apply { setPolyToPoly(floatArrayOf(0f, 0f, 900f, 0f, 900f, 1200f, 0f, 1200f), 0,
                floatArrayOf(420f, 140f, 1230f, 200f, 1160f, 1290f, 340f, 1220f), 0, 4) }
            // The brown fill goes down first, so the white page sits on a darker desk.
            Canvas(out).apply { drawColor(Color.rgb(90, 59, 34)); drawBitmap(page, m, Paint(Paint.FILTER_BITMAP_FLAG)) }
            return out
        }
    }

    @Before fun setUp() {
        server.LocalServer.ensureStarted()
        // Pages and lastSignature live on the ScanSession object itself, so they are cleared here
        // to keep each test independent of the last.
        ScanSession.clear(); ScanSession.lastSignature = null
        // Registers FakeMedia under the media authority, so export inserts end up in its files
        // list.
        media = Robolectric.setupContentProvider(FakeMedia::class.java, "media")
        val f = File(app.cacheDir, "scene.jpg")
        f.outputStream().use { scene().compress(Bitmap.CompressFormat.JPEG, 92, it) }
        // The scene's path is published as the camera.picture property. The import, export and
        // editor tests read it back from there.
        System.setProperty("camera.picture", f.absolutePath)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /**
     * Advances the main looper's clock by ms, then also passes ms to settle.
     */
    private fun idle(ms: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); settle(ms) }
    /**
     * Collects leaves in tree order. Views that are not TextViews add nothing.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    /** Page 0 is straight: portrait like the paper, white at its corners and dark only where the words are. */
    private fun assertStraightPage(page: Int = 0) {
        // Loads the page from ScanSession; !! fails the test if it is missing.
        val b = ScanSession.loadBitmap(page)!!
        // Width over height must be within 0.06 of 0.75, the 900x1200 page's ratio.
        assertEquals(0.75f, b.width.toFloat() / b.height, 0.06f)
        // Four points 4% in from the corners and one near the bottom centre must have red above
        // 200. That rules out the desk (red 90) and the words, which stop at y 620 of 1200.
        for ((x, y) in listOf(0.04f to 0.04f, 0.96f to 0.04f, 0.96f to 0.96f, 0.04f to 0.96f, 0.5f to 0.9f))
            assertTrue("not paper at $x,$y", Color.red(b.getPixel((x * b.width).toInt(), (y * b.height).toInt())) > 200)
    }

    /** Shoots one page in each mode: the corner model of the stand-in server finds the page. */
    private fun capture(vararg modes: Int): ScanCaptureActivity {
        val act = Robolectric.buildActivity(ScanCaptureActivity::class.java).setup().get()
        idle(1500)
        // k is the number of pages before this shot. The loop waits up to 40 polls of 500 ms for
        // the count to pass k.
        for ((k, m) in modes.withIndex()) {
            // Mode numbers index this array: 0 white, 1 color, 2 paper, 3 word, 4 sign.
            act.findViewById<View>(intArrayOf(R.id.btnModeWhite, R.id.btnModeColor, R.id.btnModePaper, R.id.btnModeWord, R.id.btnModeSign)[m]).performClick()
            idle(800)
            act.findViewById<View>(R.id.btnShutter).performClick()
            for (i in 0 until 40) { idle(500); if (ScanSession.count() > k) break }
        }
        return act
    }

    @Test
    fun captureInEachModeStraightensThePageAndOcrFindsItsWords() {
        val act = capture(0, 1, 2, 3, 4)
        // One page per mode, five in all.
        assertEquals(5, ScanSession.count())
        for (i in 0 until 5) assertStraightPage(i)
        // The filmstrip gets one child per captured page.
        assertEquals(5, act.findViewById<ViewGroup>(R.id.filmstrip).childCount)
        // the page opens in the editor, which reads its words
        val edit = Robolectric.buildActivity(ScanEditActivity::class.java, Intent(app, ScanEditActivity::class.java).putExtra("index", 0)).setup().get()
        // Polls up to 60 times at 500 ms for page 0's OCR result.
        for (i in 0 until 60) { idle(500); if (ScanSession.getOcr(0) != null) break }
        val shown = texts(edit.findViewById(R.id.ocrList)).joinToString(" ")
        // shown doubles as the failure message, so a failure prints the words that were found.
        assertTrue(shown, shown.contains("RECEIPT 4711") && shown.contains("TOTAL 250"))
    }

    @Test
    fun importedPhotoIsStraightened() {
        val act = Robolectric.buildActivity(ScanCaptureActivity::class.java).setup().get()
        act.findViewById<View>(R.id.btnImportImage).performClick()
        // The import request is answered with the scene file's Uri, as a picker would answer it.
        val pick = shadowOf(act).nextStartedActivityForResult
        shadowOf(act).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(File(System.getProperty("camera.picture")))))
        // Up to 20 polls of 300 ms for the import to add a page.
        for (i in 0 until 20) { idle(300); if (ScanSession.count() > 0) break }
        assertStraightPage()
    }

    private fun export(act: ScanExportActivity, button: Int): ByteArray {
        // The index of the next file FakeMedia will create, so the return value holds this
        // export's bytes.
        val before = media.files.size
        act.findViewById<Button>(button).performClick()
        // Polls up to 120 times at 500 ms until the activity clears exporting. The result text
        // must then start with the check mark.
        for (i in 0 until 120) { idle(500); if (!act.exporting) break }
        assertTrue(act.tvResult.text.toString(), act.tvResult.text.startsWith("✅"))
        return media.files[before].readBytes()
    }
    /**
     * Returns the first entry with exactly this name as UTF-8 text. error() fails the test when
     * none matches.
     */
    private fun zipEntry(zip: ByteArray, name: String): String {
        ZipInputStream(zip.inputStream()).use { z ->
            while (true) { val e = z.nextEntry ?: break; if (e.name == name) return z.readBytes().toString(Charsets.UTF_8) }
        }
        error("no $name")
    }
    /**
     * Each char becomes four upper-case hex digits, so 'A' gives 0041. This is used to search the
     * PDF for text stored as hex strings.
     */
    private fun hex(s: String) = s.map { String.format("%04X", it.code) }.joinToString("")

    @Test
    fun exportsHoldTheTextAndTheSecondFreeExportIsWatermarked() {
        // The page is flattened with the scene's own corner points, so no capture is needed.
        ScanSession.addPage(app, BitmapFactory.decodeFile(System.getProperty("camera.picture")).let {
            ScanVision.warpPerspective(it, floatArrayOf(420f, 140f, 1230f, 200f, 1160f, 1290f, 340f, 1220f)) })
        val act = Robolectric.buildActivity(ScanExportActivity::class.java).setup().get()
        val pdf = export(act, R.id.btnPdf).toString(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF-") && pdf.trimEnd().endsWith("%%EOF"))
        assertTrue(pdf.contains(hex("RECEIPT 4711")))
        // The first export carries no watermark; the later Word and Excel exports must carry it.
        assertFalse(pdf.contains(hex(ScanExport.WATERMARK)))
        // the day's one free export is used: the Word file carries the watermark
        val docx = zipEntry(export(act, R.id.btnWord), "word/document.xml")
        assertTrue(docx.contains("RECEIPT 4711") && docx.contains(ScanExport.WATERMARK))
        assertTrue(act.tvWatermark.text.contains("带水印"))
        // The Excel export's first sheet holds the OCR words.
        val xlsx = zipEntry(export(act, R.id.btnExcel), "xl/worksheets/sheet1.xml")
        assertTrue(xlsx.contains("TOTAL 250") && xlsx.contains(ScanExport.WATERMARK))
        // every export is filed in the document library, found by its words
        assertTrue(DocLibrary.list(app, query = "RECEIPT").size >= 2)
    }

    @Test
    fun passwordZipOpensOnlyWithItsPassword() {
        ScanSession.addPage(app, BitmapFactory.decodeFile(System.getProperty("camera.picture")))
        ScanSession.setOcr(0, emptyList())
        val act = Robolectric.buildActivity(ScanExportActivity::class.java).setup().get()
        // The third child of printOptions raises the password dialog used below.
        act.findViewById<ViewGroup>(R.id.printOptions).getChildAt(2).performClick()
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        // Depth-first search that returns the first EditText it finds.
        fun edit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        edit(dlg.window!!.decorView)!!.setText("s3cret")
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        for (i in 0 until 60) { idle(500); if (!act.exporting) break }
        val f = media.files.last()
        assertTrue(ZipFile(f).isEncrypted)
        // Extracting without the password must throw.
        assertTrue(runCatching { ZipFile(f).extractAll(File(app.cacheDir, "x").path) }.isFailure)
        val out = File(app.cacheDir, "y")
        ZipFile(f, "s3cret".toCharArray()).extractAll(out.path)
        // The single extracted file must be a PDF.
        assertTrue(out.listFiles()!!.single().readBytes().toString(Charsets.ISO_8859_1).startsWith("%PDF-"))
    }

    /**
     * Sends each action code (0 down, 1 up, 2 move) at 5 px inside the view's on-screen top-left
     * corner, then idles 300 ms.
     */
    private fun touch(v: View, vararg actions: Int) {
        val loc = IntArray(2).also { v.getLocationOnScreen(it) }
        for (a in actions) v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, a, loc[0] + 5f, loc[1] + 5f, 0))
        idle(300)
    }
    /**
     * Clicks item i in the latest AlertDialog's list, then idles 200 ms.
     */
    private fun pickItem(i: Int) { (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(null, i, i.toLong()) }; idle(200) }

    @Test
    fun filmstripOpensReordersDeletesAndEditorRotatesStampsRetakes() {
        val c = Robolectric.buildActivity(ScanCaptureActivity::class.java).setup()
        // The pages are 600x800 and 800x600, so both reordering and rotation show up in the sizes.
        for (w in listOf(600, 800)) ScanSession.addPage(app, Bitmap.createBitmap(w, 1400 - w, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        val files = ScanSession.list().map { it.file }
        // The capture screen is paused and resumed after the pages are added, before its filmstrip
        // is read.
        c.pause().resume(); idle(300)
        val strip = c.get().findViewById<ViewGroup>(R.id.filmstrip)
        touch(strip.getChildAt(0), 0, 1)   // tap: opens the editor on page 1
        assertEquals(0, shadowOf(c.get()).nextStartedActivity.getIntExtra("index", -1))
        touch(strip.getChildAt(1), 0); idle(300); touch(strip.getChildAt(1), 1)   // long press, drop on itself: page menu
        pickItem(0)   // move forward
        // Moving the second page forward swaps the two, so the file order is reversed.
        assertEquals(files.reversed(), ScanSession.list().map { it.file })
        touch(strip.getChildAt(1), 0); idle(300); touch(strip.getChildAt(1), 1)
        pickItem(1)   // delete
        // After the swap, deleting the second slot removes files[0] and leaves files[1].
        assertEquals(listOf(files[1]), ScanSession.list().map { it.file })

        val e = Robolectric.buildActivity(ScanEditActivity::class.java).setup().get()
        e.findViewById<View>(R.id.btnRotate).performClick()
        // Rotating the remaining 800x600 page gives 600x800.
        ScanSession.loadBitmap(0)!!.let { assertEquals(600 to 800, it.width to it.height) }
        e.findViewById<View>(R.id.btnStamp).performClick(); pickItem(1)   // the red seal, then a tap on the page places it
        touch(e.findViewById(R.id.pageView), 0)
        assertEquals(1, ScanSession.stampsFor(0).size)
        e.findViewById<View>(R.id.btnStamp).performClick(); pickItem(3)   // clear this page's stamps
        assertEquals(0, ScanSession.stampsFor(0).size)
        // Retake removes the only page and finishes the editor.
        e.findViewById<View>(R.id.btnRetake).performClick()
        assertEquals(0, ScanSession.count())
        assertTrue(e.isFinishing)
    }

    @Test
    fun pageMenuMovesThePageInEnglish() {
        // The finally block restores the default language even if an assertion fails.
        com.galnebex.app.PoseRightApp.save(app, "en", 0)
        try {
            val c = Robolectric.buildActivity(ScanCaptureActivity::class.java).setup()
            for (w in listOf(600, 800)) ScanSession.addPage(app, Bitmap.createBitmap(w, 1400 - w, Bitmap.Config.ARGB_8888))
            val files = ScanSession.list().map { it.file }
            c.pause().resume(); idle(300)
            val strip = c.get().findViewById<ViewGroup>(R.id.filmstrip)
            touch(strip.getChildAt(1), 0); idle(300); touch(strip.getChildAt(1), 1)
            pickItem(0)   // "Move forward": the page moves, it is not deleted
            assertEquals(files.reversed(), ScanSession.list().map { it.file })
        } finally { com.galnebex.app.PoseRightApp.save(app, "", 0) }
    }

    @Test
    fun shutterCropsToTheFrameDraggedByHand() {
        val act = Robolectric.buildActivity(ScanCaptureActivity::class.java).setup().get()
        // Waits for a check mark in the status before reading the overlay's quad, which must be
        // non-null.
        for (i in 0 until 40) { idle(500); if (act.tvStatus.text.contains("✓")) break }
        val ov = act.findViewById<ScanOverlayView>(R.id.overlay)
        val q = ov.currentQuad()!!
        // Each drag presses on corner k, moves to (x, y) and releases there. The quad holds x,y
        // pairs clockwise from top-left, so corner 1 is top-right and corner 2 is bottom-right.
        fun drag(k: Int, x: Float, y: Float) { for ((a, p) in listOf(0 to floatArrayOf(q[k * 2], q[k * 2 + 1]), 2 to floatArrayOf(x, y), 1 to floatArrayOf(x, y)))
            ov.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, a, p[0], p[1], 0)) }
        // the right corners go to the middle of the top and bottom edges: the left half of the page
        drag(1, (q[0] + q[2]) / 2, (q[1] + q[3]) / 2); drag(2, (q[4] + q[6]) / 2, (q[5] + q[7]) / 2)
        act.findViewById<View>(R.id.btnShutter).performClick()
        for (i in 0 until 40) { idle(500); if (ScanSession.count() > 0) break }
        val b = ScanSession.loadBitmap(0)!!
        // Half the width of a 0.75 page gives 0.375.
        assertEquals(0.375f, b.width.toFloat() / b.height, 0.06f)
    }

    @Test
    fun editorOcrStaysWithItsPageAndCropLeavesStampsApart() {
        ScanSession.addPage(app, BitmapFactory.decodeFile(System.getProperty("camera.picture")).let {
            ScanVision.warpPerspective(it, floatArrayOf(420f, 140f, 1230f, 200f, 1160f, 1290f, 340f, 1220f)) })
        ScanSession.addPage(app, Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        val e = Robolectric.buildActivity(ScanEditActivity::class.java).setup().get()
        e.findViewById<View>(R.id.btnNext).performClick()   // on to page 2 while page 1 is still being read
        // Waits until both pages have OCR results. Page 0's must hold its words and page 1's must
        // not, so the results are not swapped.
        for (i in 0 until 60) { idle(500); if (ScanSession.getOcr(0) != null && ScanSession.getOcr(1) != null) break }
        assertTrue(ScanSession.getOcr(0)!!.joinToString { it.text }.contains("RECEIPT"))
        assertTrue(ScanSession.getOcr(1)!!.none { it.text.contains("RECEIPT") })
        // a seal on page 2, then a crop: the page keeps no red, and clearing removes the seal
        e.findViewById<View>(R.id.btnStamp).performClick(); pickItem(1)
        touch(e.findViewById(R.id.pageView), 0)
        e.findViewById<View>(R.id.btnCrop).performClick()
        e.findViewById<View>(R.id.btnApplyCrop).performClick()
        val page = ScanSession.loadBitmap(1)!!
        // Samples every fourth pixel in each direction. Any green below 150 would be seal red or
        // dark content, and none may remain after the crop.
        assertEquals(0, (0 until page.width step 4).sumOf { x -> (0 until page.height step 4).count { y -> Color.green(page.getPixel(x, y)) < 150 } })
        // The stamp is still kept as a separate record after the crop.
        assertEquals(1, ScanSession.stampsFor(1).size)
    }

    @Test
    fun enhanceScrollReplayedOrHiddenSettlesOnlyItsOwnRun() {
        // The view is placed as the content of a plain activity before playing.
        val v = ScanEnhanceView(app).also { Robolectric.buildActivity(android.app.Activity::class.java).setup().get().setContentView(it) }
        val b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        fun now() = android.os.SystemClock.uptimeMillis()
        // t1 and t2 stay -1 until their callbacks run, so a callback that never fires fails the
        // checks below.
        val t0 = now(); var t1 = -1L; var t2 = -1L; var hidden = 0
        v.play(b, b) { }; v.play(b, b) { t1 = now() }; idle(100)   // played again mid-scroll
        assertTrue("settled ${t1 - t0} ms in", t1 - t0 >= 900)   // after its own 900 ms scroll
        v.settle { }; v.play(b, b) { t2 = now() }; idle(100)   // played again while fading out
        assertTrue(t2 > 0)
        v.play(b, b) { hidden++ }; v.finishAndHide(); idle(100)   // hidden silently: no callback
        assertEquals(0, hidden)
    }

    @Test
    fun bleedThroughIsLiftedOnBothSidesOfABackgroundStep() {
        val src = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
        for (x in 0 until 256) for (y in 0 until 256) {
            // The left half is 255 and the right half 230. Every 16th column from x=3 is 25
            // darker, giving 230 and 205.
            val bg = if (x < 128) 255 else 230
            val v = if (x % 16 == 3) bg - 25 else bg   // faint lines showing through from the back
            src.setPixel(x, y, Color.rgb(v, v, v))
        }
        val out = ScanRestore.suppressBleedThrough(src)
        // Each faint line on row 128 must come out at least 6 levels lighter than it went in, on
        // both sides of the step at x=128.
        for (x in 3 until 256 step 16) assertTrue("line at $x: ${Color.red(out.getPixel(x, 128))}", Color.red(out.getPixel(x, 128)) >= Color.red(src.getPixel(x, 128)) + 6)
    }

    @Test
    fun magnifierZoomsTheViewTwoAndAHalfTimesForASmallFrame() {
        val ov = ScanOverlayView(app).apply { measure(1000, 1000); layout(0, 0, 1000, 1000) }
        ov.setQuad(floatArrayOf(50f, 50f, 950f, 50f, 950f, 950f, 50f, 950f)); ov.magnifierEnabled = true
        // a 100 px frame under a 1000 px view, a 10 px black square in its middle
        ov.setMagnifierFrame(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE); Canvas(this).drawRect(45f, 45f, 55f, 55f, Paint()) })
        // A down event (action 0) at the view's centre brings up the magnifier.
        ov.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 500f, 500f, 0))
        val shot = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888).also { ov.draw(Canvas(it)) }
        // the square is 100 px on screen, 250 px in the loupe centred at (500, 262)
        assertTrue(Color.red(shot.getPixel(600, 262)) < 60)
    }

    @Test
    fun tableUnderTextIsFoundByItsRuledLines() {
        val page = Bitmap.createBitmap(800, 1100, Bitmap.Config.ARGB_8888).apply {
            val c = Canvas(this); c.drawColor(Color.WHITE)
            val p = Paint().apply { color = Color.BLACK; strokeWidth = 4f; textSize = 40f }
            c.drawText("TITLE", 60f, 90f, p)
            // Six lines of text above the table must not be counted as table rows.
            for (k in 0..5) c.drawText("Some words of a line of text $k", 60f, 180f + 70 * k, p)
            // Horizontal rules at 800, 920 and 1040, and four vertical ones 680/3 apart, make a
            // 2x3 grid.
            for (k in 0..2) c.drawLine(60f, 800f + 120 * k, 740f, 800f + 120 * k, p)
            for (k in 0..3) c.drawLine(60f + 680 / 3f * k, 800f, 60f + 680 / 3f * k, 1040f, p)
        }
        // !! fails the test when no table is found.
        val (rows, cols) = ScanVision.tableCellRects(page)!!
        assertEquals(2 to 3, rows to cols)
    }

    @Test
    fun idCardSidesPrintAtTheCardsWidthOnA4() {
        val card = Bitmap.createBitmap(856, 540, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        val a4 = ScanVision.combineIdCard(card, card)
        val dark = (0 until a4.width).count { Color.red(a4.getPixel(it, a4.height * 28 / 100)) < 128 }
        // 85.6 / 25.4 × 150 ≈ 505.5 dark pixels across the row at 28% of the height, within 2.
        assertEquals(85.6 / 25.4 * 150, dark.toDouble(), 2.0)   // 85.6 mm at 150 dpi
    }

    @Test
    fun cellEditorImageExportsIdCardMergeAndSpreadPrint() {
        ScanSession.addPage(app, Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply {
            val c = Canvas(this); c.drawColor(Color.WHITE)
            val p = Paint().apply { color = Color.BLACK; strokeWidth = 6f; textSize = 64f; isAntiAlias = true }
            // Lines at 20, 300 and 580 across, and at 20, 400 and 780 down, make a 2x2 grid with
            // one word per cell in reading order.
            for (k in 0..2) { c.drawLine(20f, 20f + 280 * k, 780f, 20f + 280 * k, p); c.drawLine(20f + 380 * k, 20f, 20f + 380 * k, 580f, p) }
            listOf("RED", "BLUE", "TEN", "SIX").forEachIndexed { k, w -> c.drawText(w, 80f + 380 * (k % 2), 190f + 280 * (k / 2), p) }
        })
        ScanSession.addPage(app, Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        val act = Robolectric.buildActivity(ScanExportActivity::class.java).setup().get()
        act.findViewById<View>(R.id.btnEditCells).performClick()
        // Waits for exporting to clear before reading the latest dialog.
        for (i in 0 until 60) { idle(500); if (!act.exporting) break }
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        fun edits(v: View): List<EditText> = if (v is EditText) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { edits(g.getChildAt(it)) } }.orEmpty()
        val cells = edits(dlg.window!!.decorView)
        assertEquals(listOf("RED", "BLUE", "TEN", "SIX"), cells.map { it.text.toString() })
        cells[0].setText("GREEN")
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle(200)
        // Edits are stored for page 0 as rows of cells.
        assertEquals(listOf(listOf("GREEN", "BLUE"), listOf("TEN", "SIX")), ScanSession.getExcelCells(0))
        assertTrue(zipEntry(export(act, R.id.btnExcel), "xl/worksheets/sheet1.xml").contains("GREEN"))
        // the long image: both pages at the narrower width, 16 px apart
        export(act, R.id.btnLongImg).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            .let { assertEquals(600 to 450 + 16 + 800, it.width to it.height) }
        val n = media.files.size
        // One image file per page, so two new files.
        export(act, R.id.btnImages); assertEquals(n + 2, media.files.size)
        // Picks pages 0 and 1 as the two sides, and the combined card is added as a third page.
        act.findViewById<View>(R.id.btnIdCard).performClick(); pickItem(0); pickItem(1); idle(1500)
        assertEquals(3, ScanSession.count())
        val sizes = (act.findViewById<ViewGroup>(R.id.printOptions).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        sizes.getChildAt(1).performClick()   // A4
        act.findViewById<ViewGroup>(R.id.printOptions).getChildAt(1).performClick()   // spread: each page in two
        val pdf = export(act, R.id.btnPdf).toString(Charsets.ISO_8859_1)
        // With the spread option, the three pages split into six page objects. The MediaBox is A4
        // in points.
        assertEquals(6, Regex("/Type /Page /").findAll(pdf).count())
        assertTrue(pdf.contains("/MediaBox [0 0 595.28 841.89]"))
    }

    @Test
    fun wordExportCarriesSignaturesAndEachSpreadHalf() {
        ScanSession.addPage(app, Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        ScanSession.setOcr(0, emptyList())
        // A solid red 90x90 PNG, stamped at the page centre (0.5, 0.5).
        val seal = File(app.cacheDir, "seal.png").apply { outputStream().use { Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        ScanSession.addStamp(0, seal, 0.5f, 0.5f)
        val act = Robolectric.buildActivity(ScanExportActivity::class.java).setup().get()
        // Decodes the named entry of the .docx archive, or returns null if it is absent.
        fun image(docx: ByteArray, name: String): Bitmap? = ZipInputStream(docx.inputStream()).use { z ->
            generateSequence { z.nextEntry }.firstOrNull { it.name == name }?.let { BitmapFactory.decodeStream(z) } }
        val page = image(export(act, R.id.btnWord), "word/media/image1.jpeg")!!
        // Green below 100 at the centre means the seal was drawn into the white page.
        assertTrue(Color.green(page.getPixel(page.width / 2, page.height / 2)) < 100)   // the red seal
        act.findViewById<ViewGroup>(R.id.printOptions).getChildAt(1).performClick()   // spread: the page in two halves
        // With the spread option on, the Word file holds a second image.
        assertTrue(image(export(act, R.id.btnWord), "word/media/image2.jpeg") != null)
    }

    @Test
    fun clausesKeepLeadingNumbersAndCellOcrLeavesTheCallersBitmap() {
        val r = android.graphics.Rect(0, 0, 10, 10)
        // A line starting with a date keeps its digits, while the numbered clause 1、 is renumbered
        // to 一、.
        assertEquals(listOf("10月5日到期", "一、内容"),
            ScanOcr.renumberClauses(listOf(ScanOcr.Block("10月5日到期", r), ScanOcr.Block("1、内容", r))).map { it.text })
        for (w in listOf(60, 200)) {   // a cell that is the whole picture, narrow and wide
            // copy(..., false) gives an immutable bitmap. recognizeCell runs on its own thread
            // while the main looper is idled, and the caller's bitmap must not be recycled
            // afterwards.
            val page = Bitmap.createBitmap(w, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }.copy(Bitmap.Config.ARGB_8888, false)
            val cell = Thread { kotlinx.coroutines.runBlocking { ScanOcr.recognizeCell(page, ScanVision.RectF(0f, 0f, w.toFloat(), 60f)) } }.apply { start() }
            while (cell.isAlive) idle(100)
            assertFalse(page.isRecycled)
        }
    }

    @Test
    fun editedCellsFollowTheirPageWhenPagesMoveOrGo() {
        // Three blank 40x40 pages.
        repeat(3) { ScanSession.addPage(app, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)) }
        val cells = listOf(listOf("A"))
        ScanSession.setExcelCells(0, cells)
        // The cells move with page 0 to index 1. Removing the page now at 0 brings them back to
        // index 0. Removing that page as well leaves no cells, so the result is null.
        ScanSession.move(0, 1)
        assertEquals(cells, ScanSession.getExcelCells(1))
        ScanSession.removeAt(0)
        assertEquals(cells, ScanSession.getExcelCells(0))
        ScanSession.removeAt(0)
        assertEquals(null, ScanSession.getExcelCells(0))
    }
}

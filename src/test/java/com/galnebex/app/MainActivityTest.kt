/*
 * Drives MainActivity under Robolectric with two system properties, camera.picture and
 * pose.landmarks, pointing at files each test writes: a synthetic PNG and a JSON map from landmark
 * name to pixel coordinates. A test calls launch(), polls with waitFor until a view's text reaches
 * the awaited state, then checks views, started intents, toasts or dialogs. The controller field
 * keeps the launched activity so tearDown can run its lifecycle down, and tearDown clears both
 * properties so one test's picture or landmarks never carry into the next.
 */
package com.galnebex.app

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The camera screen, fed by the camera stand-in (a picture) and the pose stand-in (landmarks). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w411dp-h891dp-xxhdpi")
class MainActivityTest {
    /**
     * Gives each test its own directory; newFile("pose.json") fails if the name already exists, so
     * standing() can be called only once per test.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Stays null until launch(); a test that destroys its activity itself sets it back to null so
     * tearDown does not destroy it twice.
     */
    private var controller: ActivityController<MainActivity>? = null

    /**
     * The safe calls make tearDown do nothing for a test that never launched.
     */
    @After fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        // Clearing matters because launch() sets pose.landmarks only when landmarks are given: a
        // stale value would put a person into a no-landmarks test.
        System.clearProperty("camera.picture"); System.clearProperty("pose.landmarks")
    }

    /** A 480x640 picture: a textured room with a dark figure, or a white page on a desk. */
    private fun picture(page: Boolean = false): File {
        // The figure's pixel size is also the scale that standing() applies to the template, so
        // its landmarks land on this picture.
        val bmp = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp); val p = Paint()
        if (page) {
            // Page variant: a brown desk, an off-white sheet inset 30 px, and dark 6 px bars every
            // 24 px from y = 80 to 560, which is 21 bars of text.
            c.drawColor(Color.rgb(90, 60, 40)); p.color = Color.rgb(245, 245, 240)
            c.drawRect(30f, 30f, 450f, 610f, p)
            p.color = Color.DKGRAY
            for (y in 80..560 step 24) c.drawRect(60f, y.toFloat(), 420f, y + 6f, p)
        } else {
            for (y in 0 until 640 step 16) for (x in 0 until 480 step 16) {
                // Alternates two tones in 16 px squares: x = 16, y = 0 gives (16 / 16) % 2 = 1,
                // the darker tone, and its neighbours flip.
                p.color = if ((x + y) / 16 % 2 == 0) Color.rgb(150, 140, 120) else Color.rgb(110, 105, 95)
                c.drawRect(x.toFloat(), y.toFloat(), x + 16f, y + 16f, p)
            }
            // The dark column spans x 170 to 310, centred on 240, half the width, which is where
            // the shutter test expects the nose.
            p.color = Color.rgb(40, 50, 70); c.drawRect(170f, 40f, 310f, 620f, p)
        }
        // Lossless PNG, so the activity reads back exactly the colours drawn here.
        return File.createTempFile("pic", ".png", tmp.root).also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** Landmarks of a standing person, in the picture's pixels. */
    private fun standing(): File {
        // The order must match the template's point order, since names[i] labels pts[i].
        val names = listOf("NOSE", "LEFT_SHOULDER", "RIGHT_SHOULDER", "LEFT_ELBOW", "RIGHT_ELBOW", "LEFT_WRIST",
            "RIGHT_WRIST", "LEFT_HIP", "RIGHT_HIP", "LEFT_KNEE", "RIGHT_KNEE", "LEFT_ANKLE", "RIGHT_ANKLE")
        val pts = PostureAnalyzer.template(PoseVariant.STAND_RELAXED)
        // Scales each template point by 480 and 640, so a point at x 0.5 comes out at pixel 240.
        val json = names.indices.joinToString(",", "{", "}") { "\"${names[it]}\":[${pts[it].x * 480},${pts[it].y * 640}]" }
        return tmp.newFile("pose.json").also { it.writeText(json) }
    }

    /**
     * The properties are set and CAMERA is granted before setup(), because the activity is created
     * and started only by that last call.
     */
    private fun launch(pic: File, landmarks: File?): MainActivity {
        System.setProperty("camera.picture", pic.path)
        landmarks?.let { System.setProperty("pose.landmarks", it.path) }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        return Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()
    }

    /**
     * Checks the condition, then lets the looper and background threads run for about 100 ms
     * through Launch.settle, for at most 8 s; the assertion inside the loop fails with the awaited
     * item's name.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Launch.settle(100)
        }
    }

    private fun text(a: MainActivity, id: Int) = a.findViewById<android.widget.TextView>(id).text.toString()

    @Test fun standingPersonGivesStandingPortraitAndSuggestions() {
        val a = launch(picture(), standing())
        // L10n.t makes the expected label follow the current language rather than a fixed string.
        waitFor("posture") { text(a, R.id.tvPosture).startsWith(L10n.t("站姿")) }
        assertTrue(text(a, R.id.tvScene), text(a, R.id.tvScene).contains(Scene.PORTRAIT.displayLabel()))
        assertTrue(a.findViewById<android.widget.LinearLayout>(R.id.silStrip).childCount > 0)
        assertTrue(text(a, R.id.tvCoachTip).isNotBlank())
    }

    @Test fun choosingASuggestionGivesAlignmentAndInstruction() {
        val a = launch(picture(), standing())
        val strip = a.findViewById<android.widget.LinearLayout>(R.id.silStrip)
        waitFor("suggestions") { strip.childCount > 0 }
        // The last suggestion is chosen; its contentDescription must then become the shown pose
        // name.
        val i = strip.childCount - 1
        strip.getChildAt(i).performClick()
        waitFor("alignment") { text(a, R.id.tvAlignDiff).isNotEmpty() }
        assertEquals(strip.getChildAt(i).contentDescription, text(a, R.id.tvPoseName))
        assertTrue(a.findViewById<android.widget.ProgressBar>(R.id.progressAlignment).progress > 0)
        assertTrue(text(a, R.id.tvInstruction).isNotBlank())
    }

    @Test fun aSuggestionThatIsNoPersonSetsNoReferenceSkeleton() {
        val a = launch(picture(), standing())
        val tabs = a.findViewById<android.widget.LinearLayout>(R.id.sceneTabRow)
        (0 until tabs.childCount).map { tabs.getChildAt(it) }.first { it.tag == Scene.FOOD }.performClick()
        assertTrue(text(a, R.id.btnNextPack).endsWith(PoseLibrary.packs().first { it.id == SCENE_PACKS.getValue(Scene.FOOD)[0] }.name))
        val strip = a.findViewById<android.widget.LinearLayout>(R.id.silStrip)
        waitFor("food suggestions") { (0 until strip.childCount).any { strip.getChildAt(it).contentDescription == "美食俯拍" } }
        (0 until strip.childCount).map { strip.getChildAt(it) }.first { it.contentDescription == "美食俯拍" }.performClick()
        // A fixed wait rather than waitFor, because the awaited outcome is an empty alignment
        // text, which is already true before any work.
        Launch.settle(600)
        // The pose name carries the instruction after the dot, and no alignment is reported for a
        // pose without a person.
        assertEquals("美食俯拍 · 手机举到正上方垂直向下拍", text(a, R.id.tvPoseName))
        assertEquals("", text(a, R.id.tvAlignDiff))
    }

    @Test fun aSecondDisplayShowsTheGuideThere() {
        // The second display is added before launch so the activity finds it at start and shows
        // its guide there.
        org.robolectric.shadows.ShadowDisplayManager.addDisplay("w480dp-h800dp")
        val a = launch(picture(), standing())
        assertEquals("两端 · 副屏引导", text(a, R.id.tvDeviceMode))
        val shown = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.Presentation
        assertTrue(shown.isShowing && shown.display.displayId != android.view.Display.DEFAULT_DISPLAY)
        waitFor("guide") { shown.findViewById<android.widget.TextView>(R.id.tvGuideInstr).text.isNotBlank() }
        // With the guide on the other display, the activity's own layout has no guide pane.
        assertEquals(null, a.findViewById<View>(R.id.guidePane))
        // Stopping the activity must dismiss the presentation; it is then destroyed here and the
        // field nulled so tearDown does not repeat it.
        controller!!.pause().stop()
        assertTrue(!shown.isShowing)
        controller!!.destroy(); controller = null
    }

    @Test fun shutterOpensEditorWithPathAndShotContext() {
        val a = launch(picture(), standing())
        waitFor("posture") { text(a, R.id.tvPosture).startsWith(L10n.t("站姿")) }
        a.findViewById<View>(R.id.btnShutter).performClick()
        var started: android.content.Intent? = null
        // nextStartedActivity removes the intent from the queue, so it is kept in started the
        // first time it appears.
        waitFor("editor") { shadowOf(a).nextStartedActivity?.also { started = it } != null }
        val intent = started!!
        assertEquals(EditorActivity::class.java.name, intent.component?.className)
        val shot = File(intent.getStringExtra("PATH")!!)
        assertTrue(shot.length() > 0)
        val ctx = intent.getSerializableExtra("SHOT_CONTEXT") as ShotContext
        assertEquals("STANDING", ctx.posture)
        assertEquals("PORTRAIT", ctx.scene)
        // The nose lies over the figure's centre, so its horizontal fraction falls near 0.5.
        assertTrue(intent.getFloatExtra("NOSE_X", -1f) in 0.45f..0.55f)
    }

    @Test fun noLandmarksGivesTheNoPersonPath() {
        val a = launch(picture(), null)
        // With no landmarks the posture reads as no person, no portrait label is shown and
        // alignment stays at 0.
        waitFor("no person") { text(a, R.id.tvPosture) == L10n.t("未检测到人") }
        assertTrue(!text(a, R.id.tvScene).contains(Scene.PORTRAIT.displayLabel()))
        assertEquals(0, a.findViewById<android.widget.ProgressBar>(R.id.progressAlignment).progress)
    }

    @Test fun aPageIsTakenForADocument() {
        val a = launch(picture(page = true), null)
        waitFor("document") { text(a, R.id.tvScene).contains(Scene.DOCUMENT.displayLabel()) }
        // The white sheet is recognised as a document and the scan entry becomes visible.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvScan).visibility)
    }

    @Test fun benchComparesAFreeShotWithAGuidedOne() {
        val a = launch(picture(), null)
        waitFor("frames") { text(a, R.id.tvPosture).isNotEmpty() }
        // The first bench press takes the free shot and announces it by toast; the second takes
        // the guided one and opens the comparison with both paths and a score.
        a.findViewById<View>(R.id.btnBench).performClick()
        waitFor("free shot") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.startsWith(L10n.t("随手拍好了")) == true }
        a.findViewById<View>(R.id.btnBench).performClick()
        var started: android.content.Intent? = null
        waitFor("compare") { shadowOf(a).nextStartedActivity?.also { started = it } != null }
        assertEquals(CompareActivity::class.java.name, started!!.component?.className)
        assertTrue(File(started!!.getStringExtra("FREE_PATH")!!).length() > 0)
        assertTrue(File(started!!.getStringExtra("GUIDED_PATH")!!).length() > 0)
        assertTrue(started!!.getIntExtra("GUIDED_SCORE", 0) > 0)
    }

    @Test fun galleryOpensThePickedPictureInTheEditor() {
        val a = launch(picture(), null)
        a.findViewById<View>(R.id.btnGallery).performClick()
        // The gallery button starts a picker for result; answering it with a page picture should
        // lead straight to the editor.
        val pick = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
            android.content.Intent().setData(android.net.Uri.fromFile(picture(page = true))))
        Launch.settle(200)
        val editor = shadowOf(a).nextStartedActivity
        assertEquals(EditorActivity::class.java.name, editor.component?.className)
        assertTrue(File(editor.getStringExtra("PATH")!!).length() > 0)
    }

    @Test fun aBrightLevelViewWithNoPersonIsALandscapeWhoseHorizonGuideKeepsItsLowerCorners() {
        val sky = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
        // Light sky over rows 0 to 399 and green ground over 400 to 639, with no person, is
        // expected to read as a landscape.
        Canvas(sky).apply { drawColor(Color.rgb(170, 205, 240)); drawRect(0f, 400f, 480f, 640f, Paint().apply { color = Color.rgb(110, 165, 95) }) }
        val pic = File.createTempFile("sky", ".png", tmp.root).also { f -> f.outputStream().use { sky.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val a = launch(pic, null)
        waitFor("landscape") { text(a, R.id.tvScene).contains(Scene.LANDSCAPE.displayLabel()) }
        // the horizon guide's brackets mirror each other: as much of them below the horizon as above
        val sil = Bitmap.createBitmap(200, 340, Bitmap.Config.ARGB_8888)
        drawSilInto(Canvas(sil), Sil.HORIZON, Color.WHITE, 200f, 340f)
        // Counts non-transparent pixels over the given rows of the 200 x 340 drawing.
        fun lit(rows: IntRange) = rows.sumOf { y -> (0 until 200).count { Color.alpha(sil.getPixel(it, y)) > 0 } }
        // Rows 0 to 100 and 240 to 339 lie 70 to 170 px from either end, so mirrored brackets
        // light about the same count, within 10 % of the upper band.
        assertEquals(lit(0..100).toFloat(), lit(240..339).toFloat(), lit(0..100) * 0.1f)
    }
}

/*
 * Drives WorksActivity under Robolectric against the local server, with a guest logged in before
 * each test, and checks both the screen and the server's AppApi.works store. The first test
 * uploads a picked photo. It then uses the first cell's menu to like, favourite, comment, report
 * and finally remove it; removal comes last because it empties the grid. The second test seeds two
 * works by another user, opens the activity with a photo path, and checks the empty-title upload
 * and the region board notice.
 */
package com.galnebex.app.works

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.galnebex.app.Launch.Companion.settle
import com.galnebex.app.MemberPay
import com.galnebex.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import server.AppApi
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN")
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // decodes pictures as a device does
class WorksTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The login callback is ignored; the test only goes on after settle(600).
     */
    @Before fun login() {
        server.LocalServer.ensureStarted()
        MemberPay.init(app)   // as the app's start does
        MemberPay.guestLogin { _, _ -> }
        settle(600)
    }

    /**
     * A fresh 400x300 JPEG at quality 90 in the cache dir; nanoTime in the name keeps files from
     * separate calls apart.
     */
    private fun photo(): File {
        val bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply { drawColor(Color.rgb(90, 140, 200)); drawCircle(200f, 150f, 80f, Paint().apply { color = Color.YELLOW }) }
        return File(app.cacheDir, "p${System.nanoTime()}.jpg").also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    }
    /**
     * Collects the texts of every TextView under v, depth-first and in child order, buttons and
     * edit fields included.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())
    private fun edit(v: View): EditText? =
        v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
    /**
     * Read again on every call, so after a click opens a new dialog it returns that one.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun upload(title: String) {
        dialog().findViewById<EditText>(R.id.etTitle).setText(title)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(1500)
    }

    @Test
    fun galleryUploadThenLikeFavoriteCommentReportRemove() {
        val act = Robolectric.buildActivity(WorksActivity::class.java).setup().get()
        act.findViewById<View>(R.id.btnUpload).performClick()
        val pick = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Answers the picker request with a file URI, as a picker app would.
        shadowOf(act).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo())))
        settle(1200)
        upload("海边日落")
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast())
        val w = AppApi.works.values.last()
        assertEquals("海边日落", w.title)
        // Rejects an image of 100 bytes or fewer and a score outside 1..100.
        assertTrue(w.image.size > 100 && w.score in 1..100)
        // the upload switches to "mine": the grid shows it, with the rank notice under the tabs
        val shown = texts(act.findViewById(R.id.grid))
        assertTrue(shown.toString(), shown.any { it.startsWith("海边日落") })
        assertTrue(act.findViewById<TextView>(R.id.tvNotice).text.endsWith(" 1 张作品"))

        fun cell() = (act.findViewById<ViewGroup>(R.id.grid).getChildAt(0) as ViewGroup).getChildAt(0)
        // Opens the cell's menu and picks item i; the toasts show 0 like, 1 favourite, 2 comment,
        // 3 report, 4 remove.
        fun act(i: Int) { cell().performClick(); settle(300); shadowOf(dialog()).clickOnItem(i); settle(800) }
        act(0); assertEquals("已点赞", ShadowToast.getTextOfLatestToast())
        act(1); assertEquals("已收藏", ShadowToast.getTextOfLatestToast())
        // The uploader is the author, so each set holds only that id.
        assertEquals(setOf(w.author), w.likes); assertEquals(setOf(w.author), w.favorites)
        assertTrue(texts(act.findViewById(R.id.grid)).any { it.contains("♥1 ★1") })

        // The comment field is found by walking the dialog's views, not by id.
        act(2); edit(dialog().window!!.decorView)!!.setText("好看")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); settle(800)
        assertEquals("留言已发送", ShadowToast.getTextOfLatestToast())
        assertEquals("好看", w.comments.single().optString("text"))

        // Report opens a second list, where item 1 is picked as the reason.
        act(3); shadowOf(dialog()).clickOnItem(1); settle(800)
        assertEquals("已收到投诉，我们会尽快处理", ShadowToast.getTextOfLatestToast())
        assertEquals(1, w.reporters.size)

        act(4); dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); settle(1000)
        assertEquals("已下架", ShadowToast.getTextOfLatestToast())
        assertEquals("removed", w.status)
        assertEquals("还没有作品", act.findViewById<TextView>(R.id.tvEmpty).text.toString())
    }

    @Test
    fun editorPhotoUploadsAndLightsTheRegionBoard() {
        // Two works by u_other in 香港 go straight into the store, so the region board has more than
        // the upload.
        repeat(2) { AppApi.works["w_o$it"] = AppApi.Work("w_o$it", "u_other", "别人的", "GENERAL", 0, "香港", photo().readBytes(), 0) }
        val from = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        WorksActivity.startWithPhoto(from, photo().absolutePath)
        val act = Robolectric.buildActivity(WorksActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        settle(1500)
        assertTrue(dialog().isShowing)
        upload("")
        // The empty title is stored as is; the grid shows 未命名作品 in its place.
        assertEquals("", AppApi.works.values.last().title)
        val notice = act.findViewById<TextView>(R.id.tvNotice).text.toString()
        assertTrue(notice, notice.startsWith("🏅 香港地区榜 #") && notice.endsWith("共 1 张作品"))
        assertTrue(texts(act.findViewById(R.id.grid)).any { it.startsWith("未命名作品") })
        // Drops the seeded works so they don't stay in AppApi.works.
        AppApi.works.keys.removeAll { it.startsWith("w_o") }
    }
}

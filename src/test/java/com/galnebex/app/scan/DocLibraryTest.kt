/*
 * Files two scanned documents into DocLibrary, then drives DocLibraryActivity under Robolectric.
 * It checks the row order, tag filtering, word search, opening a page and deletion. Clicking a
 * document's row raises a list dialog whose items are chosen by position, and every click is
 * followed by idling the main looper. The test switches the language to English, and the After
 * method resets it so other tests see the default.
 */
package com.galnebex.app.scan

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.galnebex.app.PoseRightApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DocLibraryTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs after every test, failed ones included, so the saved language never leaks into the next
     * test.
     */
    @After fun reset() = PoseRightApp.save(app, "", 0)

    private fun <T : View> all(v: View, c: Class<T>): List<T> =
        (if (c.isInstance(v)) listOf(c.cast(v)!!) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it), c) } else emptyList())
    private fun Activity.view(text: String) = all(window.decorView, TextView::class.java).first { it.text.startsWith(text) }
    /**
     * Only each TextView's first line counts, and only lines starting with "Scan ", so the result
     * is the document rows in display order.
     */
    private fun titles(a: Activity) = all(a.window.decorView, TextView::class.java).map { it.text.lines()[0] }.filter { it.startsWith("Scan ") }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /** The document's row, then one of its actions: 0 open, 1 tags, 2 delete. */
    private fun act(a: Activity, title: String, action: Int) {
        a.view(title).performClick(); idle()
        dialog().listView.performItemClick(null, action, action.toLong()); idle()
    }

    private fun file(title: String, words: String) {
        val page = File(app.cacheDir, "$title.jpg")
        page.outputStream().use { Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        Thread.sleep(2)   // a document's folder is named by its millisecond
        // Each document gets one page with one OCR block holding its searchable words, placed at
        // an empty Rect.
        DocLibrary.save(app, listOf(page), listOf(listOf(ScanOcr.Block(words, Rect()))), title, 0)
    }

    @Test
    fun searchFindsByWordsTagFilterByTagAndDeleteDropsTheFolder() {
        PoseRightApp.save(app, "en", 0)   // the default category, "All" in English, lists everything
        file("Scan A", "RECEIPT 4711")
        file("Scan B", "CONTRACT 99")
        val a = Robolectric.buildActivity(DocLibraryActivity::class.java).setup().get()
        // Newest first: B was saved after A.
        assertEquals(listOf("Scan B", "Scan A"), titles(a))

        act(a, "Scan B", 1)
        // Tags are entered comma-separated. The "work" chip then filters the list down to B.
        all(dialog().window!!.decorView, EditText::class.java)[0].setText("work, 2024")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        a.view("work").performClick()
        assertEquals(listOf("Scan B"), titles(a))
        a.view("All tags").performClick()

        // Typing into the first EditText searches the OCR words, so 4711 matches only A.
        all(a.window.decorView, EditText::class.java)[0].setText("4711")
        assertEquals(listOf("Scan A"), titles(a))
        act(a, "Scan A", 0)
        // The opened page's single drawable must be the 60 px wide picture saved for A.
        assertEquals(60, all(dialog().window!!.decorView, ImageView::class.java).mapNotNull { it.drawable }.single().intrinsicWidth)

        // The folder is looked up before the deletion so its removal from disk can be checked
        // afterwards.
        val dir = File(DocLibrary.list(app, query = "4711").single().dir)
        act(a, "Scan A", 2)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(emptyList<String>(), titles(a))
        assertFalse(dir.exists())
        assertEquals(listOf("Scan B"), DocLibrary.list(app).map { it.title })
    }
}

/*
 * Checks CompareActivity with two solid JPEGs written to the cache, a green one 150 wide and a red
 * one 120 wide, passed by path through the intent together with two scores. The test tells which
 * image went to which view from the decoded widths, then reads the score labels and the delta line
 * for a higher, a lower and an equal guided score. It ends by checking that the done button
 * finishes the page.
 */
package com.galnebex.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CompareActivityTest {
    /**
     * Files are named by name, so every open writes over the same g.jpg and f.jpg.
     */
    private fun shot(name: String, w: Int, colour: Int): String {
        val f = File(RuntimeEnvironment.getApplication().cacheDir, "$name.jpg")
        val b = Bitmap.createBitmap(w, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }
        f.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return f.absolutePath
    }

    /**
     * Only the scores change between calls; each call builds and sets up a new activity.
     */
    private fun open(guided: Int, free: Int) = Robolectric.buildActivity(CompareActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), CompareActivity::class.java)
            .putExtra("GUIDED_PATH", shot("g", 150, Color.GREEN)).putExtra("FREE_PATH", shot("f", 120, Color.RED))
            .putExtra("GUIDED_SCORE", guided).putExtra("FREE_SCORE", free)).setup().get()

    private fun CompareActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsBothShotsTheirScoresAndTheDelta() {
        val a = open(82, 75)
        assertEquals(150, (a.findViewById<ImageView>(R.id.imgGuided).drawable as BitmapDrawable).bitmap.width)
        assertEquals(120, (a.findViewById<ImageView>(R.id.imgFree).drawable as BitmapDrawable).bitmap.width)
        assertEquals("质量分 82", a.text(R.id.tvGuidedScore))
        assertEquals("质量分 75", a.text(R.id.tvFreeScore))
        // 82 − 75 gives +7: the guided score minus the free one.
        assertEquals("系统帮你多拿了 +7 分 ✨", a.text(R.id.tvDelta))
        // 70 − 75 gives −5, shown in full-width brackets.
        assertTrue(open(70, 75).text(R.id.tvDelta).contains("（-5）"))
        assertEquals("两张质量持平，再试一次看看差别", open(75, 75).text(R.id.tvDelta))
        a.findViewById<Button>(R.id.btnDone).performClick()
        assertTrue(a.isFinishing)
    }
}

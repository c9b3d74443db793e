/*
 * Covers L10n translation and the font levels saved by PoseRightApp, seen through
 * SettingsActivity. The tests change the global L10n.lang and the default Locale, and @After sets
 * them back to empty and simplified Chinese so the next test follows the device again. A language
 * choice is read back from the saved preference and from the labels of a newly built settings
 * page. Font levels are compared by the text size of the first TextView that starts with 界面.
 */
package com.galnebex.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class L10nTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After fun reset() { L10n.lang = ""; Locale.setDefault(Locale.SIMPLIFIED_CHINESE) }

    /**
     * Collects only leaf TextViews, depth-first.
     */
    private fun texts(v: View): List<TextView> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull(v as? TextView)

    @Test
    fun englishChosenInSettingsIsSavedAndShown() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        texts(settings.window.decorView).first { it.text.contains("English") }.performClick()
        // The choice is saved as "en" under the key lang.
        assertEquals("en", app.getSharedPreferences("poseright_locale", Context.MODE_PRIVATE).getString("lang", null))
        // rerender() moved the tick to the English row
        assertTrue(texts(settings.window.decorView).first { it.text.contains("English") }.text.startsWith("●"))

        // A newly built page shows its labels in English.
        val shown = texts(Robolectric.buildActivity(SettingsActivity::class.java).setup().get().window.decorView).map { it.text.toString() }
        assertTrue(shown.toString(), "Settings" in shown && "‹ Back" in shown && shown.any { it.startsWith("Language\n") })
        // Format strings are translated with their placeholders kept, then formatted.
        assertEquals("2 invoices · total ¥300.00", String.format(L10n.t("共 %s 张 · 合计 ¥%s"), 2, "300.00"))
        assertEquals("Downloading model 40%", String.format(L10n.t("正在下载模型 %s%%"), 40))
        assertEquals("本人", L10n.t("本人"))   // the OCR fixes stay Chinese data

        // zh-TW turns the simplified text into traditional characters; text with no entry, as on
        // the next line but one, stays as it is.
        L10n.lang = "zh-TW"
        assertEquals("發票總數：3 張", String.format(L10n.t("发票总数：%s 张"), 3))
        assertEquals("‹ 返回", L10n.t("‹ 返回"))
    }

    @Test
    fun fontLevelScalesText() {
        // Saves the language and the font level, then builds a new page and measures its note
        // text.
        fun noteSize(lv: Int): Float {
            PoseRightApp.save(app, "zh-CN", lv)
            val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            return texts(a.window.decorView).first { it.text.startsWith("界面") }.textSize
        }
        val std = noteSize(0)
        // Level 1 is more than 10% larger than level 0, and level 2 is larger still.
        assertTrue(noteSize(1) > std * 1.1f)
        assertTrue(noteSize(2) > noteSize(1))
    }

    @Test
    fun aFontLevelChosenInSettingsShowsOnTheOpenScreens() {
        PoseRightApp.save(app, "zh-CN", 0)
        fun noteSize(a: android.app.Activity) = texts(a.window.decorView).first { it.text.startsWith("界面") }.textSize
        // Set up and then paused, like a page left behind the settings screen.
        val behind = Robolectric.buildActivity(SettingsActivity::class.java).setup().pause()
        val std = noteSize(behind.get())
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        texts(settings.get().window.decorView).first { it.text.contains("特大") }.performClick(); shadowOf(Looper.getMainLooper()).idle()
        // The page that made the choice shows text more than 20% larger, and so does the paused
        // page once it resumes.
        assertTrue(noteSize(settings.get()) > std * 1.2f)
        behind.resume(); shadowOf(Looper.getMainLooper()).idle()
        assertTrue(noteSize(behind.get()) > std * 1.2f)
    }

    @Test
    fun unknownTextAndSystemLanguage() {
        L10n.lang = "en"
        // An unknown text comes back unchanged, placeholder and all.
        assertEquals("没有的文字 %s", L10n.t("没有的文字 %s"))
        L10n.lang = "zh-CN"
        assertEquals("保存失败", L10n.t("保存失败"))
        L10n.lang = ""   // follows the device: zh-CN here (robolectric.properties), then English and Taiwan's
        assertEquals("保存失败", L10n.t("保存失败"))
        // With lang empty, the default Locale decides: US gives English, and Taiwan's locale makes
        // lang read back as zh-TW.
        Locale.setDefault(Locale.US)
        assertEquals("Save failed", L10n.t("保存失败"))
        Locale.setDefault(Locale.TAIWAN)
        assertEquals("zh-TW", L10n.lang)
    }
}

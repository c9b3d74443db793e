/*
 * Builds a settings screen entirely in code, offering language and font-size choices that start
 * from values stored in the poseright_locale preferences. Tapping an option updates the matching
 * field, persists both fields through PoseRightApp.save, applies the change, then rebuilds both
 * option lists so the selection marker follows the new choice. On Android 13 and later the app
 * locale is set through LocaleManager without restarting. Older versions show a restart toast and
 * recreate the activity.
 */
package com.galnebex.app

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {
    /**
     * Containers that rerender clears and refills; assigned in onCreate, so rerender must not run
     * before it.
     */
    private lateinit var langGroup: LinearLayout
    private lateinit var fontGroup: LinearLayout
    private lateinit var i18nNote: TextView
    /**
     * Language code of the selected row, compared against the four codes listed in onCreate and
     * rerender.
     */
    private var lang = ""
    /**
     * Index into the three font options, so 0 selects the first (standard) row.
     */
    private var fontLv = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before any rows are built so the stored choices are marked as selected on first
        // display.
        val p = getSharedPreferences("poseright_locale", MODE_PRIVATE)
        lang = p.getString("lang", "") ?: ""
        fontLv = p.getInt("font_scale", 0)

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#F7F8FA")) }
        setContentView(root)

        // 顶栏
        val head = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(Color.WHITE); setPadding(dp(16), dp(14), dp(16), dp(14))
        }
        head.addView(Button(this).apply { text = L10n.t("‹ 返回"); textSize = 15f; setBackgroundColor(Color.TRANSPARENT); setTextColor(Color.parseColor("#333333")); setOnClickListener { finish() } })
        head.addView(TextView(this).apply { setText(R.string.settings_title); textSize = 17f; setTextColor(Color.parseColor("#1A1A1A")); gravity = Gravity.CENTER; layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) })
        // Fixed-width spacer opposite the back button, so the weighted title is not pushed off
        // center.
        head.addView(View(this).apply { layoutParams = LinearLayout.LayoutParams(dp(56), 1) })
        root.addView(head)

        // 语言
        root.addView(sectionLabel(getString(R.string.settings_language), getString(R.string.settings_language_sub)))
        langGroup = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE); setPadding(dp(16), dp(8), dp(16), dp(8)) }
        // A row counts as selected when its code equals lang; clicking it stores the code, saves,
        // applies and redraws.
        listOf("" to R.string.lang_system, "zh-CN" to R.string.lang_zh_cn, "zh-TW" to R.string.lang_zh_tw, "en" to R.string.lang_en).forEach { (code, r) ->
            langGroup.addView(optionRow(getString(r), code == lang) { lang = code; saveAndApply(); rerender() })
        }
        root.addView(langGroup)

        // 字号
        root.addView(sectionLabel(getString(R.string.settings_font), getString(R.string.settings_font_sub)))
        fontGroup = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE); setPadding(dp(16), dp(8), dp(16), dp(8)) }
        // The row index itself is the stored font level, so the list order defines the meaning of
        // 0, 1 and 2.
        listOf(R.string.font_standard, R.string.font_large, R.string.font_xlarge).forEachIndexed { i, r ->
            fontGroup.addView(optionRow(getString(r), i == fontLv) { fontLv = i; saveAndApply(); rerender() })
        }
        root.addView(fontGroup)

        i18nNote = TextView(this).apply {
            setText(L10n.t("界面、姿势文案均已支持简中/繁中/英文；用户协议与隐私政策见官网版本。"))
            textSize = 11f; setTextColor(Color.parseColor("#999999")); setPadding(dp(16), dp(12), dp(16), dp(16))
        }
        root.addView(i18nNote)
    }

    private fun sectionLabel(title: String, sub: String) = TextView(this).apply {
        text = "$title\n$sub"; textSize = 13f; setTextColor(Color.parseColor("#666666")); setPadding(dp(16), dp(18), dp(16), dp(6))
    }

    /**
     * Selection is baked into the text and color when the row is created, which is why a changed
     * choice needs new rows.
     */
    private fun optionRow(label: String, selected: Boolean, onClick: () -> Unit) = TextView(this).apply {
        text = if (selected) "● $label    ✓" else "○ $label"
        textSize = 14f; setTextColor(Color.parseColor(if (selected) "#2E9E96" else "#333333")); setPadding(dp(12), dp(11), dp(12), dp(11))
        setOnClickListener { onClick() }
    }

    /**
     * Rebuilds both groups from the current fields; the lists here must stay in the same order as
     * in onCreate, or indexes and codes would mark the wrong row.
     */
    private fun rerender() {
        langGroup.removeAllViews()
        listOf("" to R.string.lang_system, "zh-CN" to R.string.lang_zh_cn, "zh-TW" to R.string.lang_zh_tw, "en" to R.string.lang_en).forEach { (code, r) ->
            langGroup.addView(optionRow(getString(r), code == lang) { lang = code; saveAndApply(); rerender() })
        }
        fontGroup.removeAllViews()
        listOf(R.string.font_standard, R.string.font_large, R.string.font_xlarge).forEachIndexed { i, r ->
            fontGroup.addView(optionRow(getString(r), i == fontLv) { fontLv = i; saveAndApply(); rerender() })
        }
    }

    /**
     * Saves before applying, so the values are stored before the activity is recreated on older
     * versions.
     */
    private fun saveAndApply() {
        PoseRightApp.save(this, lang, fontLv)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            (getSystemService(Context.LOCALE_SERVICE) as LocaleManager)
                .applicationLocales = PoseRightApp.localeOf(lang)?.let { LocaleList(it) } ?: LocaleList.getEmptyLocaleList()
            PoseRightApp.showFontLevel(this)
        } else {
            Toast.makeText(this, getString(R.string.settings_restart), Toast.LENGTH_SHORT).show()
            // recreate runs onCreate again, rebuilding the whole screen from the stored
            // preferences.
            recreate()
        }
    }

    /**
     * Converts dp to pixels and truncates, e.g. 16 dp at density 2.625 gives 42 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object { fun start(from: Activity) = from.startActivity(Intent(from, SettingsActivity::class.java)) }
}

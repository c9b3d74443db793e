package com.galnebex.app

import com.github.houbb.opencc4j.util.ZhTwConverterUtil
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * The app's texts are written in Simplified Chinese; t() gives one in the chosen language.
 * Needs no Context, so enum and companion initialisers may call it at class load.
 */
object L10n {
    /** "" follows the system, else "zh-CN", "zh-TW" or "en"; set by PoseRightApp at start. Read, "" gives the device's language. */
    @Volatile var lang: String = ""
        get() = field.ifEmpty { system() }

    /** English texts, one line `Simplified Chinese<TAB>English` each, shipped as a class-path resource. */
    private val en: Map<String, String> by lazy {
        L10n::class.java.getResourceAsStream("l10n_en.tsv")!!.bufferedReader(Charsets.UTF_8).useLines { lines ->
            lines.filter { '\t' in it }.associate { val (zh, e) = it.split('\t', limit = 2); unescape(zh) to unescape(e) }
        }
    }
    private val tw = ConcurrentHashMap<String, String>()

    /** A text with no translation comes back as it is. */
    fun t(zh: String): String = when (lang) {
        "en" -> en[zh] ?: zh
        "zh-TW" -> tw.getOrPut(zh) { ZhTwConverterUtil.toTraditional(zh) }
        else -> zh
    }

    private fun system(): String = Locale.getDefault().let {
        when {
            it.language != "zh" -> "en"
            it.script == "Hant" || it.country in setOf("TW", "HK", "MO") -> "zh-TW"
            else -> "zh-CN"
        }
    }

    private fun unescape(s: String) = Regex("""\\([\\nt])""").replace(s) { m ->
        when (m.groupValues[1]) { "n" -> "\n"; "t" -> "\t"; else -> "\\" }
    }
}

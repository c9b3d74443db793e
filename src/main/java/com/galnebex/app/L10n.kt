package com.galnebex.app

/**
 * The app's texts are written in Simplified Chinese; t() gives one in the chosen language.
 * Needs no Context, so enum and companion initialisers may call it at class load.
 */
object L10n {
    /** "" follows the system, else "zh-CN", "zh-TW" or "en"; set by PoseRightApp at start. */
    @Volatile var lang: String = ""

    /** A text with no translation comes back as it is. */
    fun t(zh: String): String = zh
}

package com.galnebex.app

import android.app.Application
import android.content.Context
import com.galnebex.ModelFetcher
import java.util.Locale

class PoseRightApp : Application() {
    override fun onCreate() {
        super.onCreate()
        L10n.lang = getSharedPreferences(PREFS, MODE_PRIVATE).getString("lang", "") ?: ""
        ModelFetcher.base = getString(R.string.pay_api_base).trim().trimEnd('/')
    }

    companion object {
        private const val PREFS = "poseright_locale"

        fun save(ctx: Context, lang: String, fontLv: Int) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("lang", lang).putInt("font_scale", fontLv).apply()
            L10n.lang = lang
        }

        /** "" (the system's language) has no locale of its own. */
        fun localeOf(code: String): Locale? = if (code.isEmpty()) null else Locale.forLanguageTag(code)
    }
}

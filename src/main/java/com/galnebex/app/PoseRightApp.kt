package com.galnebex.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import com.galnebex.ModelFetcher
import java.util.Locale

class PoseRightApp : Application() {
    override fun onCreate() {
        super.onCreate()
        L10n.lang = getSharedPreferences(PREFS, MODE_PRIVATE).getString("lang", "") ?: ""
        ModelFetcher.base = getString(R.string.pay_api_base).trim().trimEnd('/')
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // Each activity, before it builds its views, takes the saved language and font level.
            override fun onActivityCreated(a: Activity, b: Bundle?) {
                val p = a.getSharedPreferences(PREFS, MODE_PRIVATE)
                val c = Configuration(a.resources.configuration)
                c.fontScale = Resources.getSystem().configuration.fontScale * FONT_SCALES[p.getInt("font_scale", 0).coerceIn(0, 2)]
                localeOf(p.getString("lang", "") ?: "")?.let { c.setLocale(it) }
                @Suppress("DEPRECATION") a.resources.updateConfiguration(c, a.resources.displayMetrics)
            }
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }

    companion object {
        private const val PREFS = "poseright_locale"
        /** Standard, large, extra large: font_scale 0..2. */
        val FONT_SCALES = floatArrayOf(1f, 1.15f, 1.3f)

        fun save(ctx: Context, lang: String, fontLv: Int) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("lang", lang).putInt("font_scale", fontLv).apply()
            L10n.lang = lang
        }

        /** "" (the system's language) has no locale of its own. */
        fun localeOf(code: String): Locale? = if (code.isEmpty()) null else Locale.forLanguageTag(code)
    }
}

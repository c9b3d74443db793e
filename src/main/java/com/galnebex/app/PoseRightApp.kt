package com.galnebex.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.galnebex.ModelFetcher
import com.galnebex.app.works.WorksApi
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
                c.fontScale = fontScale(a).also { builtScale[a] = it }
                localeOf(p.getString("lang", "") ?: "")?.let { c.setLocale(it) }
                @Suppress("DEPRECATION") a.resources.updateConfiguration(c, a.resources.displayMetrics)
                a.setTitle(R.string.app_name)
            }
            // Texts written into the layouts are Simplified Chinese like the code's: they take the chosen language too.
            override fun onActivityPostCreated(a: Activity, b: Bundle?) = translate(a.window.decorView)
            override fun onActivityStarted(a: Activity) {}
            // A screen left open while the font level changed is rebuilt at its new size.
            override fun onActivityResumed(a: Activity) = showFontLevel(a)
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        WorksApi.init(this)
        // 微信回调交给 MemberPay：授权码换登录，支付返回后查单核销
        WxBus.onAuthCode = { code -> MemberPay.onAuthCode(code) { ok, err -> toast(if (ok) L10n.t("登录成功") else (err ?: L10n.t("登录失败"))) } }
        WxBus.onAuthError = { _, _ -> toast(L10n.t("登录失败")) }
        WxBus.onPayResult = { _, _ -> MemberPay.confirmAfterPay { st -> toast(L10n.t(if (st.active) "会员已开通" else "支付未完成")) } }
    }

    private fun translate(v: View) {
        if (v is ViewGroup) for (i in 0 until v.childCount) translate(v.getChildAt(i))
        if (v is TextView) {
            v.text?.toString()?.takeIf { it.isNotEmpty() }?.let { v.text = L10n.t(it) }
            v.hint?.toString()?.let { v.hint = L10n.t(it) }
        }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    companion object {
        private const val PREFS = "poseright_locale"
        /** Standard, large, extra large: font_scale 0..2. */
        val FONT_SCALES = floatArrayOf(1f, 1.15f, 1.3f)

        fun save(ctx: Context, lang: String, fontLv: Int) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("lang", lang).putInt("font_scale", fontLv).apply()
            L10n.lang = lang
        }

        private fun fontScale(ctx: Context) = Resources.getSystem().configuration.fontScale *
            FONT_SCALES[ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("font_scale", 0).coerceIn(0, 2)]

        /** The font scale each open screen was built with. */
        private val builtScale = java.util.WeakHashMap<Activity, Float>()

        /** Recreates [a] when the saved font level is not the one it shows. */
        fun showFontLevel(a: Activity) { if (builtScale[a] != fontScale(a)) a.recreate() }

        /** "" (the system's language) has no locale of its own. */
        fun localeOf(code: String): Locale? = if (code.isEmpty()) null else Locale.forLanguageTag(code)
    }
}

package com.galnebex.app

import android.graphics.Bitmap
import android.widget.Button

import com.galnebex.app.portraitfix.GfpganRestorer
import com.galnebex.app.superres.SuperResEngine

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs the chosen AI engine (portrait restore or super-resolution) on [src], reporting progress on [btn]
 * and polling the model download while the engine initialises. Stores the output in [result] or the
 * failure message in [err].
 */
fun CoroutineScope.runAiEnhance(
    activity: EditorActivity,
    result: AtomicReference<Bitmap?>,
    src: Bitmap,
    err: AtomicReference<String?>,
    btn: Button
) {
        if (activity.aiUsePortrait) {
            // ── GFPGAN portrait restore ──
            val r = activity.gfpganRestorer ?: GfpganRestorer(activity.applicationContext).also { activity.gfpganRestorer = it }
            // Init runs only when the engine is neither ready nor failed; a stored initError is
            // not retried.
            if (!r.available && r.initError == null) {
                // The poller ends when ready or failed, and the finally cancel stops it even if
                // init throws.
                val p = launch { activity.pollDownload(this, btn, { r.available || r.initError != null }, { r.downloadProgress }) }
                try { r.init() } finally { p.cancel() }
            }
            if (r.available) {
                result.set(r.restoreAll(src) { ph -> activity.aiProgress(btn, L10n.t(ph)) })
            } else {
                // Fallback message covers an engine that is unavailable with no initError set.
                err.set(r.initError ?: L10n.t("模型不可用"))
            }
        } else {
            val s = activity.superResEngine ?: SuperResEngine(activity.applicationContext).also { activity.superResEngine = it }
            if (!s.available && s.initError == null) {
                val p = launch { activity.pollDownload(this, btn, { s.available || s.initError != null }, { s.downloadProgress }) }
                try { s.init() } finally { p.cancel() }
            }
            if (s.available) {
                // f * 100 is truncated, so 0.999 shows as 99.
                result.set(s.upscale(src) { f -> activity.aiProgress(btn, String.format(L10n.t("AI 增强中 %s%%"), (f * 100).toInt())) })
            } else {
                err.set(s.initError ?: L10n.t("模型不可用"))
            }
        }
}

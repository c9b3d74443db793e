package com.galnebex.app

import android.graphics.Bitmap
import android.widget.Button
import android.widget.Toast

import java.util.concurrent.atomic.AtomicReference

/** UI finish of the AI enhance step (swap AI result in, re-render, reset button, toast/error). */
fun finishAiEnhance(activity: EditorActivity, btn: Button, result: AtomicReference<Bitmap?>, err: AtomicReference<String?>) {
    // Running state is cleared first so the button and job reflect the finished run.
    activity.aiEnhanceRunning = false
    activity.aiEnhanceJob = null
    btn.isEnabled = true
    btn.text = L10n.t("AI 增强")
    val out = result.get()
    if (out != null) {
        val old = activity.currentBmp
        activity.aiEnhancedBitmap = out
        activity.render()  // re-render with the enhanced bitmap; the previous one is recycled if no longer in use
        // Runs after render so currentBmp is the new one. The old bitmap is recycled only when no
        // field still holds it.
        if (old != null && old != activity.baseBitmap && old != activity.wbBitmap && old != activity.currentBmp) old.recycle()
        Toast.makeText(activity, L10n.t("✨ AI 增强完成"), Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(activity, String.format(L10n.t("AI 增强失败：%s"), err.get() ?: L10n.t("模型不可用")), Toast.LENGTH_SHORT).show()
    }
}

/*
 * Handles a captured frame by processing it on the IO dispatcher into raw and enhanced bitmaps,
 * then playing both in enhanceView. Only when playback calls back is the enhanced page stored, the
 * bitmaps recycled, the corner state reset and the strip and status refreshed. The processing flag
 * is cleared on a null result, after playback and on any non-cancellation error.
 */
package com.galnebex.app.scan

import android.view.View
import androidx.camera.core.ImageProxy
import com.galnebex.app.L10n
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ScanCaptureActivity.onCaptureSuccessResult(image: ImageProxy) {
    try {
        val outs = withContext(Dispatchers.IO) { processCaptured(image) }
        if (outs == null) {
            // A null result never shows enhanceView, so only the flag and a toast are needed here.
            processing = false; toast(L10n.t("处理失败，请重拍")); return
        }
        enhanceView.visibility = View.VISIBLE
        enhanceView.play(outs.raw, outs.enhanced) {
            val page = ScanSession.addPage(this, outs.enhanced)
            // Both bitmaps are recycled only after addPage has received the enhanced one.
            outs.raw.recycle(); outs.enhanced.recycle()
            enhanceView.visibility = View.GONE
            // The last detected quad, if any, is stored in normalized form, while the manual
            // corners are cleared.
            lastQuad?.let { lastAutoNorm = viewToNorm(it) }
            manualNorm = null
            addToStrip(page, ScanSession.count() - 1)
            toast(String.format(L10n.t("已拍第 %s 页"), ScanSession.count()))
            tvStatus.text = String.format(L10n.t("已拍第 %s 页 · 可继续拍下一页，或点「完成·去导出」"), ScanSession.count())
            updatePageCount()
            processing = false
        }
    } catch (t: Throwable) {
        // Leaving the screen cancels the scope: that is passed on, not shown as a failure.
        if (t is kotlinx.coroutines.CancellationException) throw t
        processing = false
        // enhanceView was made visible before play, so a failure must hide it again.
        enhanceView.visibility = View.GONE
        toast(L10n.t("处理失败，请重拍"))
    }
}

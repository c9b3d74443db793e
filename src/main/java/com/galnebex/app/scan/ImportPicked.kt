/*
 * Imports the image at the given URI as a scan page on the IO dispatcher, then adds it to the
 * strip and updates the status text, or shows a failure toast on a null result or an error.
 */
package com.galnebex.app.scan

import android.net.Uri
import com.galnebex.app.L10n
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ScanCaptureActivity.importPicked(uri: Uri) {
    try {
        val page = withContext(Dispatchers.IO) { importImage(uri) }
        if (page != null) {
            // The strip index is the session count minus one, so with three pages it is 2.
            addToStrip(page, ScanSession.count() - 1)
            toast(String.format(L10n.t("已导入第 %s 页"), ScanSession.count()))
            tvStatus.text = L10n.t("已导入 · 可继续拍摄或点「完成·去导出」")
        } else {
            toast(L10n.t("导入失败，换张图试试"))
        }
    } catch (t: Throwable) {
        // Cancellation is rethrown so the scope stops normally instead of showing a failure toast.
        if (t is kotlinx.coroutines.CancellationException) throw t
        toast(L10n.t("导入失败"))
    }
}

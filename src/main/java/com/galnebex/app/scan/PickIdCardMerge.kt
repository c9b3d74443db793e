/*
 * Merges pages fi and bi into one new page through pickIdCardOk, then refreshes the thumbnails,
 * page count and a success toast.
 */
package com.galnebex.app.scan

import com.galnebex.app.L10n

suspend fun ScanExportActivity.pickIdCardMerge(fi: Int, bi: Int) {
    try {
        val ok = pickIdCardOk(fi, bi)
        // A false result, from an image that failed to load, leaves the UI unchanged and shows no
        // message.
        if (ok) {
            refreshThumbs()
            tvFileName.text = String.format(L10n.t("摆拍王扫描 · 共 %s 页"), ScanSession.count())
            toast(L10n.t("证件拼页已加入页面列表（排在最后）"))
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown so it stops the coroutine instead of showing a failure toast.
        if (e is kotlinx.coroutines.CancellationException) throw e
        toast(String.format(L10n.t("拼页失败：%s"), e.message ?: ""))
    }
}

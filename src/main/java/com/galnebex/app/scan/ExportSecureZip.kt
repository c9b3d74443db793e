/*
 * Builds the encrypted ZIP on the IO dispatcher, shares it when a URI comes back, and reports the
 * outcome in tvResult; exporting is cleared on every path.
 */
package com.galnebex.app.scan

import android.widget.EditText
import com.galnebex.app.L10n
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ScanExportActivity.exportSecureZip(et: EditText) {
    try {
        val out = withContext(Dispatchers.IO) {
            secureZipUri(et)
        }
        // A null URI means no archive was made, so nothing is shared.
        if (out != null) { share(out); tvResult.text = L10n.t("✅ 加密 ZIP 已生成，可分享") }
        else tvResult.text = L10n.t("加密 ZIP 生成失败")
    } catch (e: Throwable) {
        tvResult.text = String.format(L10n.t("加密 ZIP 生成失败：%s"), e.message ?: "")
    } finally { exporting = false }
}

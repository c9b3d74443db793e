package com.galnebex.app.scan

import android.net.Uri

import com.galnebex.app.L10n

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程导出，结果显示到 tvResult 并分享；结束时清除 exporting 标记。 */
internal suspend fun ScanExportActivity.runExport(kind: String) {
        try {
            // Any exception from exportUri lands in the catch below.
            val uri = withContext(Dispatchers.IO) { exportUri(kind) }
            if (uri != null) {
                tvResult.text = when (kind) {
                    "pdf" -> L10n.t("✅ PDF 已存到 下载/摆拍王扫描（电脑连手机可直接搜文字）")
                    "docx" -> L10n.t("✅ Word 已存到 下载/摆拍王扫描")
                    "longimg" -> L10n.t("✅ 长图已存入相册「摆拍王扫描」")
                    else -> L10n.t("✅ 已存入相册「摆拍王扫描」")
                }
                share(uri)
            } else {
                tvResult.text = L10n.t("❌ 导出失败，请重试")
            }
        } catch (e: Throwable) {
            // Falls back to the exception's simple class name when it has no message.
            tvResult.text = String.format(L10n.t("❌ 导出失败：%s"), e.message ?: e.javaClass.simpleName)
        } finally {
            // Cleared in finally so a success, a null result and a thrown error all release the
            // flag.
            exporting = false
        }
    }
